package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * Mapeamento ação -> tecla com persistência em Preferences. Valores guardados são
 * códigos de tecla do libGDX (Input.Keys). Carregado na primeira chamada a
 * qualquer método desta classe (lazy).
 *
 * <p>Para checar uma ação no input handler, use {@link #isJustPressed} no lugar de
 * Gdx.input.isKeyJustPressed(código) — assim o remap vale automaticamente.
 */
public final class KeyBindings {
	/**
	 * Values are Integer libGDX key codes. After load every KeyAction has an entry.
	 */
	private static final Map bindings = new EnumMap(KeyAction.class);
	private static Preferences prefs;

	/** Lê as preferências — idempotente, seguro chamar quantas vezes for preciso. */
	public static void load() {
		// A non-null prefs doubles as the "loaded" flag.
		if (prefs != null) {
			return;
		}

		prefs = Gdx.app.getPreferences("jtme_keybinds");
		KeyAction[] actions = KeyAction.values();
		int count = actions.length;

		for (int i = 0; i < count; ++i) {
			KeyAction action = actions[i];
			// A saved value wins. Actions with nothing saved get defaultKey.
			int key = prefs.getInteger(action.name(), action.defaultKey);
			bindings.put(action, Integer.valueOf(key));
		}
	}

	/** Garante que as preferências foram lidas antes de qualquer leitura. */
	private static void ensureLoaded() {
		if (prefs == null) {
			load();
		}
	}

	/** Associa uma ação a uma tecla (código do libGDX) e grava no disco. */
	public static void setKey(KeyAction action, int key) {
		ensureLoaded();
		// Nothing stops two actions from sharing a key. Both then report isJustPressed on the same
		// press.
		bindings.put(action, Integer.valueOf(key));
		prefs.putInteger(action.name(), key);
		// This flushes on every call, so resetDefaults writes once per action.
		prefs.flush();
	}

	/** Código do libGDX mapeado a uma ação; devolve o padrão se nada foi definido ainda. */
	private static int getKey(KeyAction action) {
		ensureLoaded();
		return ((Integer) bindings.getOrDefault(action, Integer.valueOf(action.defaultKey))).intValue();
	}

	/** Nome legível da tecla atual da ação (ex.: "M"). */
	public static String getKeyName(KeyAction action) {
		return Input.Keys.toString(getKey(action));
	}

	/** Atalho: true se a tecla mapeada a essa ação acabou de ser pressionada. */
	public static boolean isJustPressed(KeyAction action) {
		ensureLoaded();
		return Gdx.input.isKeyJustPressed(getKey(action));
	}

	/** Restaura todas as teclas aos padrões originais. */
	public static void resetDefaults() {
		ensureLoaded();
		KeyAction[] actions = KeyAction.values();
		int count = actions.length;

		for (int i = 0; i < count; ++i) {
			KeyAction action = actions[i];
			setKey(action, action.defaultKey);
		}
	}
}
