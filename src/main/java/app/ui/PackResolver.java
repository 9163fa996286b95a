package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Estratégia em ordem:
 *  A) Pasta externa: packN/<arquivo> (e variantes), depois índice por nome de arquivo nos packs externos
 *  B) Internos: pack<pack>/<arquivo> (e variantes)
 *  C) assets.txt (internos): primeiro caminho listado com o mesmo nome de arquivo
 *
 * Suporta variantes "Nome.N.png" tentando também "Nome.4.png", "Nome.2.png", "Nome.1.png".
 */
public final class PackResolver {

	// --- Utils ---
	private static String normalizePath(String p) {
		// A null path becomes an empty string, and backslashes become slashes. This lets
		// Windows-style paths match the "packN/" and drive-letter patterns below.
		if (p == null)
			return "";
		return p.replace('\\', '/');
	}

	private static boolean isPackDirectory(String directoryPath) {
		if (directoryPath == null || directoryPath.isEmpty())
			return false;
		FileHandle fh = Gdx.files.absolute(directoryPath);
		return fh.exists() && fh.isDirectory();
	}

	/**
	 * Looks only in "pack<pack>" under the absolute root, trying each name from candidateNames in
	 * order. It returns null if that pack folder does not exist.
	 */
	private static FileHandle findPackFile(String packRootDirectory, int pack, String subPathName) {
		// Usa o pack passado; não “conserta” para outro pack
		FileHandle packDir = Gdx.files.absolute(packRootDirectory).child("pack" + pack);
		if (!packDir.exists())
			return null;

		for (String candidate : candidateNames(subPathName)) {
			FileHandle fh = packDir.child(candidate);
			if (fh.exists())
				return fh;
		}
		return null;
	}

	// Índice (externo) dos PNGs que estão diretamente em cada packX do root externo
	private static Map<String, List<FileHandle>> packIndex; // baseNameLower -> arquivos encontrados
	private static String indexedDir;

	/**
	 * The index is built once per root and reused until a different root is passed, so files added
	 * later under the same root are not seen. If the root is not a directory, the empty index is
	 * still remembered.
	 */
	private static FileHandle findInDirIndex(String rootDir, String baseFileName) {
		if (packIndex == null || !Objects.equals(indexedDir, rootDir)) {
			packIndex = new HashMap<>();
			indexedDir = rootDir;
			if (!isPackDirectory(rootDir))
				return null;

			FileHandle root = Gdx.files.absolute(rootDir);
			// Only PNGs directly inside folders whose names start with "pack" are indexed;
			// subfolders are skipped. Keys are lower-cased file names, so lookups ignore case.
			for (FileHandle packDir : root.list()) {
				if (packDir.isDirectory() && packDir.name().startsWith("pack")) {
					for (FileHandle f : packDir.list()) {
						if (f.isDirectory())
							continue;
						if ("png".equalsIgnoreCase(f.extension())) {
							String key = f.name().toLowerCase(Locale.ROOT);
							packIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
						}
					}
				}
			}
		}

		List<FileHandle> hits = packIndex.get(baseFileName.toLowerCase(Locale.ROOT));
		if (hits == null || hits.isEmpty())
			return null;
		// When several packs hold the same file name, the first one found while listing the
		// folders wins.
		return hits.get(0);
	}

	// --- Internos ---
	private static FileHandle findInternal(int pack, String subPathName) {
		String base = "pack" + pack + "/";
		for (String candidate : candidateNames(subPathName)) {
			FileHandle fh = Gdx.files.internal(base + candidate);
			if (fh.exists())
				return fh;
		}
		return null;
	}

	// --- Índice opcional via assets.txt (internos) ---
	private static Map<String, List<String>> assetIndex; // file.png (lower) -> caminhos completos packX/...
	private static String indexedListName;

	/**
	 * The list name is fixed, so assets.txt is read at most once. A read error is swallowed and
	 * keeps whatever entries were indexed before it.
	 */
	private static FileHandle findInAssetList(String baseFileName) {
		String listName = "assets.txt";
		if (assetIndex == null || !Objects.equals(indexedListName, listName)) {
			assetIndex = new HashMap<>();
			indexedListName = listName;

			FileHandle idxFh = Gdx.files.internal(listName);
			if (idxFh.exists()) {
				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(idxFh.read(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = br.readLine()) != null) {
						line = normalizePath(line).trim();
						if (line.isEmpty() || !line.endsWith(".png"))
							continue;
						// Only entries that start with "pack" and end in a lowercase ".png" are
						// indexed.
						if (!line.startsWith("pack"))
							continue;
						String fileName = line.substring(line.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
						assetIndex.computeIfAbsent(fileName, k -> new ArrayList<>()).add(line);
					}
				} catch (Exception ignored) {
				}
			}
		}

		List<String> list = assetIndex.get(baseFileName.toLowerCase(Locale.ROOT));
		if (list != null && !list.isEmpty()) {
			// Only the first listed path is tried. If it does not exist, later entries with the
			// same file name are not consulted.
			FileHandle fh = Gdx.files.internal(list.get(0));
			return fh.exists() ? fh : null;
		}
		return null;
	}

	// Variantes: "abc.N.png" tenta também "abc.4.png", "abc.2.png", "abc.1.png"
	private static List<String> candidateNames(String subPathName) {
		String norm = normalizePath(subPathName);
		List<String> out = new ArrayList<>();
		out.add(norm);
		if (norm.endsWith(".png")) {
			String base = norm.substring(0, norm.length() - 4);
			out.add(base + ".png");
			String stripped = base.replaceFirst("\\.\\d+$", "");
			out.add(stripped + ".4.png");
			out.add(stripped + ".2.png");
			out.add(stripped + ".1.png");
		}
		return out;
	}

	// --- Resolvedor principal ---
	public static FileHandle resolve(String directoryRoot, String attrFile, int pack) {
		String attr = normalizePath(attrFile);

		// Caminho absoluto explícito
		if (attr != null && (attr.matches("^[A-Za-z]:[\\\\/].*") || attr.startsWith("/"))) {
			FileHandle fh = Gdx.files.absolute(attr);
			if (fh.exists())
				return fh;
			FileHandle parent = fh.parent();
			for (String candidate : candidateNames(fh.name())) {
				FileHandle alt = parent.child(candidate);
				if (alt.exists())
					return alt;
			}
			return null;
		}

		// Quando o attr traz packX/..., usa exatamente esse packX em vez do pack passado.
		Matcher mPack = Pattern.compile("^pack(\\d+)/(.*)$").matcher(attr);
		// A pack prefix in the path overrides the pack argument. For example, "pack2/body.png"
		// with pack 5 searches pack2.
		if (mPack.find()) {
			int packX = Integer.parseInt(mPack.group(1));
			String sub = mPack.group(2);

			// A) Externo (pack X)
			if (isPackDirectory(directoryRoot)) {
				FileHandle r = findPackFile(directoryRoot, packX, sub);
				if (r != null)
					return r;
				// B) Índice por nome de arquivo em todos os packs externos
				r = findInDirIndex(directoryRoot, sub.substring(sub.lastIndexOf('/') + 1));
				if (r != null)
					return r;
			}

			// C) Internos (pack X)
			FileHandle r = findInternal(packX, sub);
			if (r != null)
				return r;
			// D) Índice de assets.txt
			r = findInAssetList(sub.substring(sub.lastIndexOf('/') + 1));
			if (r != null)
				return r;

			return null;
		}

		// Caso “cru”: usa o pack informado
		if (isPackDirectory(directoryRoot)) {
			FileHandle r = findPackFile(directoryRoot, pack, attr);
			if (r != null)
				return r;
			r = findInDirIndex(directoryRoot, attr.substring(attr.lastIndexOf('/') + 1));
			if (r != null)
				return r;
		}

		FileHandle r = findInternal(pack, attr);
		if (r != null)
			return r;
		r = findInAssetList(attr.substring(attr.lastIndexOf('/') + 1));
		if (r != null)
			return r;

		return null;
	}
}
