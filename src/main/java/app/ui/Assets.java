/*
 * Holds the client's UI resources in public static fields and fills them in a fixed order.
 * loadTextures queues every pack1 image on one shared AssetManager and blocks until they are
 * loaded. init then builds fonts, nine-patches, regions, animations and a white strip from those
 * textures, and loads the language texts, the audio base directory and the dictionary. init must
 * come after loadTextures, because its helpers call manager.get, which throws for a path that is
 * not loaded. reload and reloadGraphics later rebuild per group or category, translate, fontFor
 * and setLabelText pick text and a matching font for each string, and disposeAll releases fonts,
 * generated textures and the manager.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.IntMap;

/**
 * Loads and exposes the shared UI assets: textures, nine-patches, fonts,
 * translations and the resource loaders, plus platform helpers.
 */
public final class Assets {
    /**
     * The single AssetManager behind every texture in this class and behind the loader instances,
     * which receive it in reloadGraphics. File lookups go through FallbackFileResolver. Because it
     * is final and shared, unloading a path here affects every field that holds that texture.
     */
    private static final AssetManager manager =
            new AssetManager(new FallbackFileResolver());

    /**
     * init builds this from the 5x5 pixel corner at the top-left of object_bars.png, with 1-pixel
     * fixed borders. objectBarRegion is the 3x3 cell at x=6, y=1 of the same texture.
     */
    public static NinePatch objectBarPatch;
    public static TextureRegion objectBarRegion;

    public static com.badlogic.gdx.graphics.Texture newsIcon;
    public static Texture menuScreenBackdrop;

    public static NinePatch mainmenuBackdrop;
    public static NinePatch questLogBackdrop;
    public static NinePatch headerBackdrop;
    public static NinePatch paymentHeader;
    public static NinePatch conversationBackdrop;
    public static com.badlogic.gdx.scenes.scene2d.utils.Drawable listboxHeader;
    public static com.badlogic.gdx.scenes.scene2d.utils.Drawable listboxHeaderDown;
    public static Texture backButtonIdle;
    public static Texture backButtonActive;
    public static Texture saveButton;
    public static Texture closeButtonIdle;
    public static Texture closeButtonActive;
    public static com.badlogic.gdx.graphics.Texture whitePixel;
    public static com.badlogic.gdx.graphics.Texture moreIdle;
    public static com.badlogic.gdx.graphics.Texture moreActive;
    public static NinePatch scrollbarBackdropPatch;
    public static NinePatch scrollbarPatch;
    public static Texture lockIdle;
    public static Texture lockActive;

    public static NinePatch listItemIdle;
    public static NinePatch listItemActive;
    public static NinePatch listItemHighlightedIdle;
    public static NinePatch listItemHighlightedActive;
    public static NinePatch defaultButtonIdle;
    public static NinePatch defaultButtonActive;
    public static NinePatch greenButtonIdle;
    public static NinePatch greenButtonActive;

    public static Texture listItemArrow;
    public static com.badlogic.gdx.graphics.Texture triangleMarker;

    public static BitmapFont uiFont;
    public static BitmapFont uiFontAlias;
    public static Texture analogStick;
    public static TextureRegion[] analogFrames;

    public static Texture playerIndicator;
    public static TextureRegion[] playerIndicatorFrames;
    public static com.badlogic.gdx.graphics.g2d.TextureRegion arcBarRegion;

    public static Texture touchIndicator;
    public static TextureRegion touchRegion;

    public static Texture playerStatusBackground;
    public static Texture monsterStatusBackdrop;
    public static com.badlogic.gdx.graphics.Texture statusGrey;
    public static com.badlogic.gdx.graphics.Texture statusHealth;
    public static com.badlogic.gdx.graphics.Texture statusMana;
    public static com.badlogic.gdx.graphics.Texture statusMonster;
    public static com.badlogic.gdx.graphics.Texture statusXp;
    public static NinePatch statusGreyPatch;
    public static NinePatch statusHealthPatch;
    public static NinePatch statusManaPatch;
    public static NinePatch statusMonsterPatch;
    public static NinePatch statusXpPatch;
    public static Texture checkboxActive;
    public static Texture checkboxIdle;
    public static NinePatchDrawable checkboxIdleDrawable;
    public static NinePatchDrawable checkboxActiveDrawable;

    public static Texture deleteButtonIdle;
    public static Texture deleteButtonActive;

    public static Texture dragHandle;

    public static Texture settingsIdle;
    public static Texture settingsActive;
    public static NinePatch smallBoxBackdrop;
    public static NinePatch contextMenuBackdrop;
    public static NinePatch statusLoadingPatch;
    public static NinePatch statusLoadingBackdropPatch;
    public static NinePatch userTextIdlePatch;
    public static com.badlogic.gdx.graphics.Texture targetWhite;
    public static com.badlogic.gdx.graphics.Texture targetRed;
    public static com.badlogic.gdx.graphics.Texture targetCyan;
    public static NinePatch userTextActivePatch;
    public static com.badlogic.gdx.scenes.scene2d.utils.Drawable interfacePatch;
    public static com.badlogic.gdx.scenes.scene2d.utils.Drawable gridIdlePatch;
    public static com.badlogic.gdx.scenes.scene2d.utils.Drawable gridActivePatch;

    public static NinePatch vocationIdle;
    public static NinePatch vocationActive;

    public static com.badlogic.gdx.graphics.Texture spritesSheet;
    public static TextureRegion spriteFrame1;
    public static TextureRegion spriteFrame2;
    public static TextureRegion spriteFrame3;
    public static TextureRegion spriteFrame4;
    public static com.badlogic.gdx.graphics.Texture characterAddSheet;
    public static com.badlogic.gdx.graphics.Texture charactersCreateSheet;

    public static TextureRegion characterFrame1;
    public static TextureRegion characterFrame2;
    public static TextureRegion characterFrame3;
    public static TextureRegion characterFrame4;

    /**
     * The order of this array is the cycle that nextLanguage walks. getLanguageFlag has a case for
     * each code except "en", which falls to its default.
     */
    public static final String[] languageCodes = {"en", "id", "ms", "pt", "th", "pl", "es"};
    /**
     * Maps text id to the translated string, for currentLanguage only. loadLanguage clears it
     * whenever it switches to another code, so only one language is cached at a time.
     */
    private static final java.util.HashMap<String, String> texts = new java.util.HashMap<>();
    /**
     * Starts empty. The isEmpty test in loadLanguage still forces a parse on the first call, even
     * when the requested code is also empty.
     */
    private static String currentLanguage = "";

    public static Texture flagEnglish;
    public static Texture flagIndonesian;
    public static Texture flagMalay;
    public static Texture flagPortuguese;
    public static Texture flagThai;
    public static Texture flagPolish;
    public static Texture flagSpanish;

    /**
     * Each loader field is replaced as a whole by reloadGraphics. If a constructor throws there,
     * the field stays null. If only the load call throws, the field keeps the new instance in
     * whatever state the loader reached.
     */
    public static app.ui.TileLoader tileLoaderInstance;
    public static app.ui.ItemLoader itemLoaderInstance;
    public static app.ui.EffectLoader effectLoaderInstance;
    public static app.ui.IconLoader iconLoaderInstance;
    public static app.ui.SubOutfitLoader subOutfitLoaderInstance;
    public static app.ui.OutfitLoader outfitLoaderInstance;
    public static app.ui.MobLoader mobLoaderInstance;
    public static app.ui.LightLoader lightLoaderInstance;
    /**
     * Set only by loadDictionary. A missing file or a failed read leaves the previous value in
     * place.
     */
    public static DataTable dictionaryInstance;
    /**
     * Set only by loadClientMap. It is cleared and nulled when the web-client setting is off or
     * when reloadClientMap runs.
     */
    public static app.ui.ClientMap clientMapInstance;

    public static NinePatch chatBackdrop;
    public static NinePatch pleaseWaitBackdrop;
    public static NinePatch goldPlatinumStatus;
    public static NinePatch zoneIndicator;

    public static Texture skillAttackActive;
    public static Texture skillAttackIdle;
    public static Texture skillDefenseActive;
    public static Texture skillDefenseIdle;
    public static Texture amuletActive;
    public static Texture amuletIdle;
    public static Texture armorActive;
    public static Texture armorIdle;
    public static Texture equippedActive;
    public static Texture equippedIdle;
    public static Texture helmetActive;
    public static Texture helmetIdle;
    public static Texture legsActive;
    public static Texture legsIdle;
    public static Texture ringActive;
    public static Texture ringIdle;
    public static Texture shieldActive;
    public static Texture shieldIdle;
    public static Texture inventoryActive;
    public static Texture inventoryIdle;
    public static Texture showChatIdle;
    public static Texture showChatActive;
    public static Texture minimapTexture;
    public static Texture menuActive;
    public static Texture menuIdle;
    public static Texture marketplaceActive;
    public static Texture marketplaceIdle;
    public static Texture logoutActive;
    public static Texture logoutIdle;
    public static Texture buypotActive;
    public static Texture buypotIdle;
    public static Texture switchActive;
    public static Texture switchIdle;
    public static Texture eraseLineActive;
    public static Texture eraseLineIdle;
    public static Texture contextAttack;
    public static Texture contextTalk;
    public static Texture contextGo;
    public static Texture contextDrop;
    public static Texture contextLookMagnifier;
    public static Texture contextUseEquip;
    public static Texture contextTake;
    public static Texture triangleMarkerIcon;
    /**
     * A 1-pixel-wide white strip as tall as uiFont's line height, built at the end of init.
     * whiteStripTexture keeps the backing texture so that a later init, or disposeAll, can dispose
     * it.
     */
    public static Drawable whiteDrawable;
    private static Texture whiteStripTexture;
    public static Texture outfitBody;
    public static Texture outfitExtras;
    public static Texture outfitFace;
    public static Texture outfitHair;
    public static Texture chatPublicActive;
    public static Texture chatPublicIdle;
    public static Texture chatGlobalActive;
    public static Texture chatGlobalIdle;
    public static Texture chatGuildActive;
    public static Texture chatGuildIdle;
    public static Texture chatPrivateActive;
    public static Texture chatPrivateIdle;
    public static Texture okChatActive;
    public static Texture okChatIdle;
    public static Texture passwordHideIdle;
    public static Texture passwordHideActive;
    public static Texture passwordShowIdle;
    public static Texture passwordShowActive;
    public static Texture randomizeIdle;
    public static Texture randomizeActive;
    /**
     * Each array holds 30 frames, filled row by row from 2 rows of 15 cells of 23x23 pixels, so
     * index = row * 15 + column. For example, the third cell of the second row is index 17.
     */
    public static TextureRegion[] iconFrames;
    public static TextureRegion[] statusIconFrames;

    /**
     * Returns at once when the same code is already cached and texts is not empty. Otherwise it
     * clears texts and records the code before parsing. If the language file is missing, texts
     * stays empty, so the next call with the same code parses again. Parse errors are logged and
     * never thrown.
     */
    private static void loadLanguage(String languageCode) {
        if (currentLanguage.equals(languageCode) && !texts.isEmpty()) {
            return;
        }
        texts.clear();
        currentLanguage = languageCode;

        try {
            com.badlogic.gdx.utils.XmlReader reader = new com.badlogic.gdx.utils.XmlReader();
            com.badlogic.gdx.files.FileHandle file = Gdx.files.internal("lang/jtme_languages.xml");

            if (!file.exists()) {
                Gdx.app.error("Assets", "Arquivo de idiomas nao encontrado: " + file.path());
                return;
            }

            // Reads the whole XML file on every language switch. translate calls this for each
            // lookup, so alternating between two codes re-parses the file on each change.
            com.badlogic.gdx.utils.XmlReader.Element root = reader.parse(file);

            // Each text element gives its id attribute. The child element named after the language
            // code holds the text. If an id appears twice, the later element overwrites the
            // earlier one.
            for (com.badlogic.gdx.utils.XmlReader.Element textNode : root.getChildrenByName("text")) {
                String id = textNode.getAttribute("id");
                com.badlogic.gdx.utils.XmlReader.Element translation = textNode.getChildByName(languageCode);

                // Falls back to the English child when the requested language has no entry, so a
                // partly translated file still yields text.
                if (translation == null) {
                    translation = textNode.getChildByName("en");
                }

                // Entries with neither the requested language nor en are skipped, so translate
                // later returns the raw id for them.
                if (translation != null) {
                    // Turns the two-character sequence backslash-n written in the XML into a real
                    // newline. For example, the stored text First\nSecond becomes two lines.
                    String value = translation.getText().replace("\\n", "\n");
                    texts.put(id, value);
                }
            }

            Gdx.app.log("Assets", "Idiomas carregados com sucesso: " + languageCode + " (" + texts.size() + " textos)");
        } catch (Exception e) {
            Gdx.app.error("Assets", "Erro ao fazer parser do XML de idiomas: ", e);
        }
    }

    /**
     * Returns "" for a null or empty id. A null or empty language code means "en". loadLanguage
     * runs first, so texts always matches the requested language when it is read. An id with no
     * entry comes back unchanged; for example, translate("pt", "unknown_key") returns
     * "unknown_key".
     */
    public static String translate(String languageCode, String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }

        String language = languageCode != null && !languageCode.isEmpty() ? languageCode : "en";
        loadLanguage(language);
        return texts.containsKey(id) ? texts.get(id) : id;
    }

    /**
     * A null code and any code without a case, including "en", get flagEnglish. Every returned
     * field is null until init has run.
     */
    public static Texture getLanguageFlag(String languageCode) {
        if (languageCode == null) {
            return flagEnglish;
        }

        switch (languageCode) {
            case "id": return flagIndonesian;
            case "ms": return flagMalay;
            case "pt": return flagPortuguese;
            case "th": return flagThai;
            case "pl": return flagPolish;
            case "es": return flagSpanish;
            default: return flagEnglish;
        }
    }

    /**
     * Finds currentCode in languageCodes and returns the code after it, wrapping at the end. For
     * example, "es" is at index 6, and (6 + 1) % 7 = 0 gives "en". A null or unknown code is
     * treated as index 0, so it returns "id" rather than "en".
     */
    public static String nextLanguage(String currentCode) {
        int index = -1;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(currentCode)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            index = 0;
        }
        index = (index + 1) % languageCodes.length;
        return languageCodes[index];
    }

    public static com.badlogic.gdx.graphics.Texture gotoIndicator;
    public static com.badlogic.gdx.graphics.Texture gotoWalkIndicator;
    public static com.badlogic.gdx.graphics.g2d.TextureRegion gotoIndicatorRegion;
    public static com.badlogic.gdx.graphics.g2d.TextureRegion gotoWalkRegion;
    public static com.badlogic.gdx.graphics.Texture minimapPlayer;

    /**
     * The OptionsTab groups that reload has already handled. reload skips any group in this set
     * until clearLoadedCategories empties it.
     */
    private static final java.util.Set<OptionsTab> loadedCategories = new java.util.HashSet<>();
    /**
     * Looping four-frame animations keyed by the id given to addAnimation. init stores ids 1, 2
     * and 3 for the three quest icon textures.
     */
    private static final IntMap<Animation<TextureRegion>> animations = new IntMap<>();

    /**
     * The generators stay open after init because generateFont requests incremental glyphs.
     * disposeAll releases them after the fonts.
     */
    public static FreeTypeFontGenerator defaultFontGenerator;
    public static FreeTypeFontGenerator thaiFontGenerator;
    public static FreeTypeFontGenerator laoFontGenerator;
    public static FreeTypeFontGenerator polishFontGenerator;
    public static BitmapFont latinFont;
    public static BitmapFont thaiFont;
    public static BitmapFont laoFont;
    public static BitmapFont polishFont;

    /**
     * Package-private check for an absolute path, with no file system access. "C:/x", "d:\\x" and
     * "/home/x" return true. "relative/x", "C:x" and null return false.
     */
    static boolean isAbsolutePath(String path) {
        if (path == null) return false;
        // Aceita caminhos de unidade do Windows (C:\... ou C:/...) e caminhos Unix (/...)
        if (path.matches("^[A-Za-z]:[\\\\/].*")) return true;
        if (path.startsWith("/")) return true;
        return false;
    }

    /**
     * True only for Android and iOS. Desktop and web count as not mobile. Gdx.app must already be
     * set.
     */
    public static boolean isMobilePlatform() {
        com.badlogic.gdx.Application.ApplicationType t = Gdx.app.getType();
        return t == com.badlogic.gdx.Application.ApplicationType.Android
                || t == com.badlogic.gdx.Application.ApplicationType.iOS;
    }

    // Font size scaled by screen density on mobile, clamped to 16..48
    private static int getFontSize() {
        // Desktop and web builds always get 16, whatever their display density.
        if (!isMobilePlatform()) {
            return 16;
        }
        float density = Gdx.graphics.getDensity();
        // A density of zero or less is treated as 1, which gives the base size of 16.
        if (density <= 0.0f) {
            density = 1.0f;
        }
        // Rounds 16 times the density, then clamps the result to 16..48. For example, density 1.5
        // gives 24, density 0.75 gives 12 and is raised to 16, and density 4.0 gives 64 and is cut
        // to 48.
        return Math.max(16, Math.min(48, Math.round(16.0f * density)));
    }

    /**
     * Queues every pack1 texture that init reads on the shared manager, then blocks until all are
     * loaded. It must run before init, because loadTexture and the direct manager.get calls in
     * init only work for paths queued and loaded here.
     */
    public static void loadTextures() {
        manager.load("pack1/news_1.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/npc_can_take_quest_icon.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/npc_done_quest_icon.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/npc_incomplete_quest_icon.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/backdrop_scrollbar.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/scrollbar.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/indicator_listitemarrow.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/indicator_trianglemarker.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/icon_outfit-body.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/icon_outfit-extras.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/icon_outfit-face.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/icon_outfit-hair.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/icons_symbols.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statussymbolsicons.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/goto_indicator.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/goto_walk_indicator.png", com.badlogic.gdx.graphics.Texture.class);
        // minimap_player.png is queued only when the internal file exists. init checks isLoaded
        // before using it, so minimapPlayer stays null when the file is absent.
        if (Gdx.files.internal("pack1/minimap_player.png").exists()) {
            manager.load("pack1/minimap_player.png", com.badlogic.gdx.graphics.Texture.class);
        }

        manager.load("pack1/more_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/more_active.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/background_playerstatus_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_monsterstatus_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statusbar_grey_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statusbar_health_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statusbar_mana_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statusbar_monster_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statusbar_xp_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/target_white.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/target_red.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/target_cyan.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_ShowChat_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_ShowChat_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/goldplatinum_status.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/background_zoneindicator.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_chat.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_pleasewait.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/grid_background_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/grid_background_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_mainmenu.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_header.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_paymentheader.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_header-listbox.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_header-listbox-down.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/textfield_listitem_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/textfield_listitem_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/textfield_listitem_highlighted_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/textfield_listitem_highlighted_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/conversation_backdrop.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_back_idle_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_back_active_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_save_ui.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_close_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_close_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_menuscreen_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/checkbox_active_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/checkbox_idle_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_default_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_default_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_green_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_green_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_delete_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_delete_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_drag_handle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/lock_idleTexture.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/lock_activeTexture.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/settings_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/settings_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_smallbox.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/textfield_usertext_Idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/textfield_usertext_Active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statusbar_loading.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/statusbar_loading_backdrop.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/vocation_background_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/QuestLog.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_button_contextmenu_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_button_contextmenu_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/vocation_background_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_contextmenu_attack_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_contextmenu_talk_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_contextmenu_go_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_contextmenu_drop_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_contextmenu_lookmagnifier_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_contextmenu_useequip_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_contextmenu_take_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/indicator_trianglemarker.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_sprites_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/backdrop_interface.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/Mainmenu_CharacterAdd_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/characters_create.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_skillAttack_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_skillAttack_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_skillDefense_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_skillDefense_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_amulet_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_amulet_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_armor_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_armor_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_equipped_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_equipped_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_helmet_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_helmet_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_legs_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_legs_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_ring_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_ring_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_shield_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_shield_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_inventory_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_inventory_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_menu_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_menu_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_marketplace_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_marketplace_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_logout_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_logout_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_buypot_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_buypot_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_switch_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_switch_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_eraseline_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_eraseline_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_passwordhide_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_passwordhide_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_passwordshow_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_passwordshow_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_randomize_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_randomize_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-public_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-public_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-global_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-global_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-guild_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-guild_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-private_active_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/tile_button_chat-private_idle_175.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_okchat_active.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/button_okchat_idle.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/flags_eng_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/flags_indo_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/flags_malay_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/flags_pt_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/flags_thai_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/flags_pl_125.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/flags_es_125.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/AnalogStick.png", com.badlogic.gdx.graphics.Texture.class);

        manager.load("pack1/player_indicator.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/touch_indicator.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/arc_bar.png", com.badlogic.gdx.graphics.Texture.class);
        manager.load("pack1/object_bars.png", com.badlogic.gdx.graphics.Texture.class);

        // finishLoading blocks the calling thread until every queued texture is loaded. A file
        // that cannot be loaded makes this call throw, before any field is assigned.
        manager.finishLoading();
    }

    // Pulls the UVs slightly inward to avoid bleeding from neighbouring cells
    private static void insetRegion(TextureRegion region) {
        com.badlogic.gdx.graphics.Texture texture = region.getTexture();
        // The inset is a twentieth of a texel on each side in UV units. For example, on a
        // 256-pixel-wide texture padU = 0.05 / 256, about 0.000195. The region passed in is
        // changed in place.
        float padU = 0.05f / texture.getWidth();
        float padV = 0.05f / texture.getHeight();
        region.setU(region.getU() + padU);
        region.setV(region.getV() + padV);
        region.setU2(region.getU2() - padU);
        region.setV2(region.getV2() - padV);
    }

    /**
     * Hands out the same manager this class uses, so callers that load or unload through it affect
     * the textures held in these fields.
     */
    public static AssetManager getAssetManager() {
        return manager;
    }

    /**
     * For one category, unloads the textures that the previous loader recorded, clears that
     * loader's maps and paths, and then builds and runs a fresh loader on the same manager. The
     * new loader is rooted at the absolute path of the local JTME directory. Errors from
     * constructing or loading are logged and not rethrown. settings is read only for MOBS and
     * OUTFITS.
     */
    public static void reloadGraphics(ItemCategory category, LayoutConfig settings) {
        AssetManager manager = Assets.manager;
        com.badlogic.gdx.files.FileHandle localDir = Gdx.files.local("JTME");
        // The directory is created first so that every loader receives a path that exists.
        localDir.mkdirs();
        String clientRoot = localDir.file().getAbsolutePath();

        switch (category) {
            case ICONS:
                if (iconLoaderInstance != null) {
                    app.ui.IconLoader loader = iconLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedPaths) {
                        // Checking isLoaded first skips paths the manager no longer holds, because
                        // AssetManager.unload throws for an asset it does not have. The same guard
                        // appears in every case below.
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedPaths.clear();
                    loader.icons.clear();
                    // The field is nulled before the constructor runs, so a throwing constructor
                    // leaves null rather than the old, already cleared loader.
                    iconLoaderInstance = null;
                }
                try {
                    iconLoaderInstance = new app.ui.IconLoader(manager, clientRoot);
                    iconLoaderInstance.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "IconLoader falhou", e);
                }
                break;

            case EFFECTS:
                if (effectLoaderInstance != null) {
                    app.ui.EffectLoader loader = effectLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedFiles) {
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedFiles.clear();
                    loader.effects.clear();
                    loader.effectPack.clear();
                    effectLoaderInstance = null;
                }
                try {
                    effectLoaderInstance = new app.ui.EffectLoader(manager, clientRoot);
                    effectLoaderInstance.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "EffectLoader falhou", e);
                }
                break;

            case LIGHTS:
                if (lightLoaderInstance != null) {
                    app.ui.LightLoader loader = lightLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedPaths) {
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedPaths.clear();
                    loader.lightSets.clear();
                    lightLoaderInstance = null;
                }
                try {
                    lightLoaderInstance = new app.ui.LightLoader(manager, clientRoot);
                    lightLoaderInstance.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "LightLoader falhou", e);
                }
                break;

            case TILES:
                if (tileLoaderInstance != null) {
                    app.ui.TileLoader loader = tileLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedTextures) {
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedTextures.clear();
                    loader.tiles.clear();
                    tileLoaderInstance = null;
                }
                try {
                    tileLoaderInstance = new app.ui.TileLoader(manager, clientRoot);
                    // TileLoader is the only loader started with loadPacks. The others use load or
                    // loadAll.
                    tileLoaderInstance.loadPacks();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "TileLoader falhou", e);
                }
                break;

            case ITEMS:
                if (itemLoaderInstance != null) {
                    app.ui.ItemLoader loader = itemLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedPaths) {
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedPaths.clear();
                    loader.items.clear();
                    itemLoaderInstance = null;
                }
                try {
                    itemLoaderInstance = new app.ui.ItemLoader(manager, clientRoot);
                    itemLoaderInstance.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "ItemLoader falhou", e);
                }
                break;

            case MOBS:
                if (mobLoaderInstance != null) {
                    app.ui.MobLoader loader = mobLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedPaths) {
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedPaths.clear();
                    loader.mobSets.clear();
                    mobLoaderInstance = null;
                }
                try {
                    // MobLoader gets the configured tile size. OutfitLoader below receives it
                    // twice, for both of its size arguments.
                    mobLoaderInstance = new app.ui.MobLoader(manager, clientRoot, settings.tileSize);
                    mobLoaderInstance.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "MobLoader falhou", e);
                }
                break;

            case SUBOUTFITS:
                if (subOutfitLoaderInstance != null) {
                    app.ui.SubOutfitLoader loader = subOutfitLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedPaths) {
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedPaths.clear();
                    loader.suboutfits.clear();
                    loader.suboutfitPacks.clear();
                    subOutfitLoaderInstance = null;
                }
                try {
                    subOutfitLoaderInstance = new app.ui.SubOutfitLoader(manager, clientRoot);
                    subOutfitLoaderInstance.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "SubOutfitLoader falhou", e);
                }
                break;

            case OUTFITS:
                if (outfitLoaderInstance != null) {
                    app.ui.OutfitLoader loader = outfitLoaderInstance;
                    AssetManager am = manager;
                    for (String path : loader.loadedPaths) {
                        if (am.isLoaded(path, Texture.class)) am.unload(path);
                    }
                    loader.loadedPaths.clear();
                    loader.outfits.clear();
                    outfitLoaderInstance = null;
                }
                try {
                    outfitLoaderInstance = new app.ui.OutfitLoader(manager, clientRoot, settings.tileSize, settings.tileSize);
                    outfitLoaderInstance.loadAll();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "OutfitLoader falhou", e);
                }
                // Only this case marks GRAPHICS as loaded. A direct reloadGraphics(OUTFITS, ...)
                // call therefore also makes reload skip the GRAPHICS group until
                // clearLoadedCategories runs.
                loadedCategories.add(OptionsTab.GRAPHICS);
                break;
        }
    }

    /**
     * Handles each group that is not yet in loadedCategories, then marks it as done even if its
     * step logged a failure. Calling reload with {LANGUAGE, SOUND} twice does nothing the second
     * time. A group repeated inside one array runs only once.
     */
    public static void reload(OptionsTab[] groups, LayoutConfig settings) {
        com.badlogic.gdx.files.FileHandle localDir = Gdx.files.local("JTME");
        // Makes sure the local JTME directory exists before any group step reads from under it.
        localDir.mkdirs();
        localDir.file().getAbsolutePath();

        for (OptionsTab grp : groups) {
            if (loadedCategories.contains(grp)) continue;

            switch (grp) {
                case LANGUAGE:
                    try {
                        // Clearing texts first makes loadLanguage parse the file again even when
                        // settings.language equals the language already cached.
                        texts.clear();
                        loadLanguage(settings.language);
                    } catch (Exception e) {
                        Gdx.app.error("Assets.reload", "loadLanguage falhou", e);
                    }
                    break;

                case DICTIONARY:
                    try {
                        loadDictionary();
                    } catch (Exception e) {
                        Gdx.app.error("Assets.reload", "loadDictionary falhou", e);
                    }
                    break;

                case MAP:
                    try {
                        loadClientMap(settings);
                    } catch (Exception e) {
                        Gdx.app.error("Assets.reload", "loadClientMap falhou", e);
                    }
                    break;

                case GRAPHICS:
                    // Runs every ItemCategory in declaration order. Each reloadGraphics call
                    // catches its own loader construction and load errors, so one failing category
                    // does not stop the rest.
                    for (ItemCategory cat : ItemCategory.values()) {
                        reloadGraphics(cat, settings);
                    }
                    break;

                case SOUND:
                    try {
                        // The sound directory is pack5 under JTME in local storage. AudioManager
                        // is disposed before it is pointed at that directory, and both volumes are
                        // then applied again from settings.
                        String soundBase = Gdx.files.getLocalStoragePath() + "JTME/pack5/";
                        app.ui.AudioManager.dispose();
                        app.ui.AudioManager.loadBaseDir(soundBase);
                        app.ui.AudioManager.setSoundVolume(settings.effectsVolume);
                        app.ui.AudioManager.setMusicVolume(settings.musicVolume);
                    } catch (Exception e) {
                        Gdx.app.error("Assets.reload", "Audio reload falhou", e);
                    }
                    break;
            }
            loadedCategories.add(grp);
        }
    }

    /**
     * Delegates directly to AudioManager.stopSounds.
     */
    public static void stopSounds() {
        AudioManager.stopSounds();
    }

    /**
     * Disposes the previous minimap texture before making a new one, so repeated calls do not keep
     * old textures. The eleven ints go to SpriteActor.setKeys in the same order as they arrive,
     * and the result of renderToTexture becomes minimapTexture.
     */
    public static void buildMinimap(LayoutConfig settings, int feet, int face, int chest, int leg, int hair, int armor, int shield, int pet, int helmet, int wings,
            int extra) {
        if (minimapTexture != null) minimapTexture.dispose();
        SpriteActor actor = new SpriteActor(settings);
        actor.setKeys(feet, face, chest, leg, hair, armor, shield, pet, helmet, wings, extra);
        minimapTexture = actor.renderToTexture();
    }

    /**
     * Requires loadTextures to have finished. Fonts are generated only when latinFont, thaiFont or
     * laoFont is missing. polishFont is not part of that check. Every other step runs again on
     * each call: texture fields, patches, frames, animations, the white strip, language texts,
     * audio settings and the dictionary.
     */
    public static void init(LayoutConfig settings) {
        if (latinFont != null && thaiFont != null && laoFont != null) {
            uiFont = latinFont;
            uiFontAlias = latinFont;
        } else {
            // Each of the four fonts comes from its own TTF at the density-based size. Their glyph
            // page textures are set to Linear filtering so that scaled text stays smooth.
            defaultFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_default.ttf"));
            latinFont = generateFont(defaultFontGenerator, getFontSize());
            latinFont.getRegion().getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);

            thaiFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_thai.ttf"));
            thaiFont = generateFont(thaiFontGenerator, getFontSize());
            thaiFont.getRegion().getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);

            polishFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_pl.ttf"));
            polishFont = generateFont(polishFontGenerator, getFontSize());
            polishFont.getRegion().getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);

            laoFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_lao.ttf"));
            laoFont = generateFont(laoFontGenerator, getFontSize());
            laoFont.getRegion().getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);

            // uiFont and uiFontAlias both point to latinFont, and disposeAll relies on this
            // identity to avoid disposing the same font twice.
            uiFont = latinFont;
            uiFontAlias = latinFont;
        }

        // The three quest icon sheets are switched from the Linear filter that loadTexture set to
        // Nearest, with clamped edges. Each becomes a four-frame animation under ids 1, 2 and 3.
        // setFilter must come after loadTexture, or it would be overwritten.
        Texture tNpcCanTake = loadTexture("pack1/npc_can_take_quest_icon.png");
        tNpcCanTake.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        tNpcCanTake.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
        addAnimation(1, tNpcCanTake);
        Texture tNpcDone = loadTexture("pack1/npc_done_quest_icon.png");
        tNpcDone.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        tNpcDone.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
        addAnimation(2, tNpcDone);
        Texture tNpcIncomplete = loadTexture("pack1/npc_incomplete_quest_icon.png");
        tNpcIncomplete.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        tNpcIncomplete.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
        addAnimation(3, tNpcIncomplete);

        Texture tIcons = loadTexture("pack1/icons_symbols.png");
        tIcons.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        tIcons.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Splits the sheet into 23x23 cells and reads 2 rows of 15. The image must be at least
        // 345x46 pixels, or the loop indexes past the split arrays.
        TextureRegion[][] splitIcons = TextureRegion.split(tIcons, 23, 23);
        iconFrames = new TextureRegion[30];
        int iconIdx = 0;
        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 15; ++c) {
                // insetRegion changes the split region itself, which is the same object stored in
                // iconFrames.
                insetRegion(splitIcons[r][c]);
                iconFrames[iconIdx++] = splitIcons[r][c];
            }
        }

        // Same layout and inset as the icon sheet above: 2 rows of 15 cells of 23 pixels each,
        // stored row by row into statusIconFrames.
        Texture tStatusSymbols = loadTexture("pack1/statussymbolsicons.png");
        tStatusSymbols.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        tStatusSymbols.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        TextureRegion[][] splitStatus = TextureRegion.split(tStatusSymbols, 23, 23);
        statusIconFrames = new TextureRegion[30];
        int statusIdx = 0;
        for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 15; ++c) {
                insetRegion(splitStatus[r][c]);
                statusIconFrames[statusIdx++] = splitStatus[r][c];
            }
        }

        playerStatusBackground = loadTexture("pack1/background_playerstatus_125.png");
        monsterStatusBackdrop = loadTexture("pack1/backdrop_monsterstatus_125.png");
        statusGrey = loadTexture("pack1/statusbar_grey_125.png");
        statusHealth = loadTexture("pack1/statusbar_health_125.png");
        statusMana = loadTexture("pack1/statusbar_mana_125.png");
        statusMonster = loadTexture("pack1/statusbar_monster_125.png");
        statusXp = loadTexture("pack1/statusbar_xp_125.png");
        gotoIndicator = loadTexture("pack1/goto_indicator.png");
        gotoIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The region covers the whole goto texture, which uses Linear filtering for smooth
        // scaling.
        gotoIndicatorRegion = new TextureRegion(gotoIndicator);

        // Mirrors the conditional queuing in loadTextures. Without this check, manager.get would
        // throw when the optional file is absent.
        if (manager.isLoaded("pack1/minimap_player.png", com.badlogic.gdx.graphics.Texture.class)) {
            minimapPlayer = loadTexture("pack1/minimap_player.png");
            minimapPlayer.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        }
        gotoWalkIndicator = loadTexture("pack1/goto_walk_indicator.png");
        gotoWalkIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoWalkRegion = new TextureRegion(gotoWalkIndicator);

        // loadNinePatch takes its borders as left, right, top, bottom, the same order as the
        // NinePatch constructor.
        scrollbarBackdropPatch = loadNinePatch("pack1/backdrop_scrollbar.png", 2, 2, 2, 2);
        scrollbarPatch = loadNinePatch("pack1/scrollbar.png", 2, 2, 2, 2);

        listItemArrow = loadTexture("pack1/indicator_listitemarrow.png");

        triangleMarker = loadTexture("pack1/indicator_trianglemarker.png");

        // The status bar patches keep 2 pixels fixed on the left and right, and have no fixed top
        // or bottom, so the bar stretches freely in height. They reuse the textures loaded just
        // above, which already have Linear filtering.
        statusGreyPatch = new NinePatch(statusGrey, 2, 2, 0, 0);
        statusHealthPatch = new NinePatch(statusHealth, 2, 2, 0, 0);
        statusManaPatch = new NinePatch(statusMana, 2, 2, 0, 0);
        statusMonsterPatch = new NinePatch(statusMonster, 2, 2, 0, 0);
        statusXpPatch = new NinePatch(statusXp, 2, 2, 0, 0);
        moreIdle = loadTexture("pack1/more_idle.png");
        moreActive = loadTexture("pack1/more_active.png");
        pleaseWaitBackdrop = loadNinePatch("pack1/backdrop_pleasewait.png", 11, 11, 11, 11);
        chatBackdrop = loadNinePatch("pack1/backdrop_chat.png", 8, 8, 8, 8);
        goldPlatinumStatus = loadNinePatch("pack1/goldplatinum_status.png", 8, 8, 8, 8);
        zoneIndicator = loadNinePatch("pack1/background_zoneindicator.png", 8, 8, 8, 8);
        skillAttackActive = loadTexture("pack1/button_skillAttack_active.png");
        skillAttackIdle = loadTexture("pack1/button_skillAttack_idle.png");
        skillDefenseActive = loadTexture("pack1/button_skillDefense_active.png");
        skillDefenseIdle = loadTexture("pack1/button_skillDefense_idle.png");
        showChatIdle = loadTexture("pack1/tile_button_ShowChat_idle_175.png");
        showChatActive = loadTexture("pack1/tile_button_ShowChat_active_175.png");
        amuletActive = loadTexture("pack1/button_amulet_active_175.png");
        amuletIdle = loadTexture("pack1/button_amulet_idle_175.png");
        armorActive = loadTexture("pack1/button_armor_active_175.png");
        armorIdle = loadTexture("pack1/button_armor_idle_175.png");
        equippedActive = loadTexture("pack1/button_equipped_active_175.png");
        equippedIdle = loadTexture("pack1/button_equipped_idle_175.png");
        helmetActive = loadTexture("pack1/button_helmet_active_175.png");
        helmetIdle = loadTexture("pack1/button_helmet_idle_175.png");
        legsActive = loadTexture("pack1/button_legs_active_175.png");
        legsIdle = loadTexture("pack1/button_legs_idle_175.png");
        ringActive = loadTexture("pack1/button_ring_active_175.png");
        ringIdle = loadTexture("pack1/button_ring_idle_175.png");
        shieldActive = loadTexture("pack1/button_shield_active_175.png");
        shieldIdle = loadTexture("pack1/button_shield_idle_175.png");
        inventoryActive = loadTexture("pack1/tile_button_inventory_active_175.png");
        inventoryIdle = loadTexture("pack1/tile_button_inventory_idle_175.png");
        menuActive = loadTexture("pack1/tile_button_menu_active_175.png");
        menuIdle = loadTexture("pack1/tile_button_menu_idle_175.png");
        marketplaceActive = loadTexture("pack1/button_marketplace_active.png");
        marketplaceIdle = loadTexture("pack1/button_marketplace_idle.png");
        logoutActive = loadTexture("pack1/tile_button_logout_active.png");
        logoutIdle = loadTexture("pack1/tile_button_logout_idle.png");
        buypotActive = loadTexture("pack1/tile_button_buypot_active.png");
        buypotIdle = loadTexture("pack1/tile_button_buypot_idle.png");
        switchActive = loadTexture("pack1/tile_button_switch_active.png");
        switchIdle = loadTexture("pack1/tile_button_switch_idle.png");
        eraseLineIdle = loadTexture("pack1/button_eraseline_idle.png");
        eraseLineActive = loadTexture("pack1/button_eraseline_active.png");
        contextAttack = loadTexture("pack1/tile_button_contextmenu_attack_175.png");
        contextTalk = loadTexture("pack1/tile_button_contextmenu_talk_175.png");
        contextGo = loadTexture("pack1/tile_button_contextmenu_go_175.png");
        contextDrop = loadTexture("pack1/tile_button_contextmenu_drop_175.png");
        contextLookMagnifier = loadTexture("pack1/tile_button_contextmenu_lookmagnifier_175.png");
        contextUseEquip = loadTexture("pack1/tile_button_contextmenu_useequip_175.png");
        contextTake = loadTexture("pack1/tile_button_contextmenu_take_175.png");
        triangleMarkerIcon = loadTexture("pack1/indicator_trianglemarker.png");

        outfitBody = loadTexture("pack1/icon_outfit-body.png");
        outfitExtras = loadTexture("pack1/icon_outfit-extras.png");
        outfitFace = loadTexture("pack1/icon_outfit-face.png");
        outfitHair = loadTexture("pack1/icon_outfit-hair.png");
        chatPublicActive = loadTexture("pack1/tile_button_chat-public_active_175.png");
        chatPublicIdle = loadTexture("pack1/tile_button_chat-public_idle_175.png");
        chatGlobalActive = loadTexture("pack1/tile_button_chat-global_active_175.png");
        chatGlobalIdle = loadTexture("pack1/tile_button_chat-global_idle_175.png");
        chatGuildActive = loadTexture("pack1/tile_button_chat-guild_active_175.png");
        chatGuildIdle = loadTexture("pack1/tile_button_chat-guild_idle_175.png");
        chatPrivateActive = loadTexture("pack1/tile_button_chat-private_active_175.png");
        chatPrivateIdle = loadTexture("pack1/tile_button_chat-private_idle_175.png");
        okChatActive = loadTexture("pack1/button_okchat_active.png");
        okChatIdle = loadTexture("pack1/button_okchat_idle.png");
        passwordHideIdle = loadTexture("pack1/button_passwordhide_idle.png");
        passwordHideActive = loadTexture("pack1/button_passwordhide_active.png");
        passwordShowIdle = loadTexture("pack1/button_passwordshow_idle.png");
        passwordShowActive = loadTexture("pack1/button_passwordshow_active.png");
        randomizeIdle = loadTexture("pack1/button_randomize_idle.png");
        randomizeActive = loadTexture("pack1/button_randomize_active.png");

        Texture gridIdleTex = loadTexture("pack1/grid_background_idle.png");
        // The texture's wrap is set to Repeat before it is wrapped in a BorderDrawable with
        // 5-pixel borders. The interface and listbox drawables below follow the same pattern.
        gridIdleTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        gridIdlePatch = new BorderDrawable(gridIdleTex, 5, 5, 5, 5);

        Texture gridActiveTex = loadTexture("pack1/grid_background_active.png");
        gridActiveTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        gridActivePatch = new BorderDrawable(gridActiveTex, 5, 5, 5, 5);

        Texture interfaceTex = loadTexture("pack1/backdrop_interface.png");
        interfaceTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        interfacePatch = new BorderDrawable(interfaceTex, 8, 8, 8, 8);

        newsIcon = loadTexture("pack1/news_1.png");

        menuScreenBackdrop = loadTexture("pack1/backdrop_menuscreen_125.png");

        questLogBackdrop = loadNinePatch("pack1/QuestLog.png", 16, 16, 16, 16);
        mainmenuBackdrop = loadNinePatch("pack1/backdrop_mainmenu.png", 16, 16, 16, 16);
        // These borders are not symmetric: the header keeps 32 pixels left and right and 16 top
        // and bottom, and the payment header uses 32 left, 16 right, 20 top and 16 bottom.
        headerBackdrop = loadNinePatch("pack1/backdrop_header.png", 32, 32, 16, 16);
        paymentHeader = loadNinePatch("pack1/backdrop_paymentheader.png", 32, 16, 20, 16);

        Texture listboxTex = loadTexture("pack1/backdrop_header-listbox.png");
        listboxTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        listboxHeader = new BorderDrawable(listboxTex, 2, 2, 2, 2);

        Texture listboxDownTex = loadTexture("pack1/backdrop_header-listbox-down.png");
        listboxDownTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        listboxHeaderDown = new BorderDrawable(listboxDownTex, 2, 2, 2, 2);

        // The list item patches keep 16 pixels fixed on the sides and 8 on the top and bottom. All
        // four states share the same borders so rows do not shift when their state changes.
        listItemIdle = loadNinePatch("pack1/textfield_listitem_idle.png", 16, 16, 8, 8);
        conversationBackdrop = loadNinePatch("pack1/conversation_backdrop.png", 8, 8, 8, 8);
        listItemActive = loadNinePatch("pack1/textfield_listitem_active.png", 16, 16, 8, 8);
        listItemHighlightedIdle = loadNinePatch("pack1/textfield_listitem_highlighted_idle.png", 16, 16, 8, 8);
        listItemHighlightedActive = loadNinePatch("pack1/textfield_listitem_highlighted_active.png", 16, 16, 8, 8);

        defaultButtonIdle = loadNinePatch("pack1/button_default_idle.png", 16, 16, 16, 16);
        defaultButtonActive = loadNinePatch("pack1/button_default_active.png", 16, 16, 16, 16);
        greenButtonIdle = loadNinePatch("pack1/button_green_idle.png", 16, 16, 16, 16);
        greenButtonActive = loadNinePatch("pack1/button_green_active.png", 16, 16, 16, 16);

        vocationIdle = loadNinePatch("pack1/vocation_background_idle.png", 16, 16, 16, 16);
        vocationActive = loadNinePatch("pack1/vocation_background_active.png", 16, 16, 16, 16);
        backButtonIdle = loadTexture("pack1/button_back_idle_125.png");
        backButtonActive = loadTexture("pack1/button_back_active_125.png");
        saveButton = loadTexture("pack1/button_save_ui.png");
        closeButtonIdle = loadTexture("pack1/tile_button_close_idle_175.png");
        closeButtonActive = loadTexture("pack1/tile_button_close_active_175.png");
        lockIdle = loadTexture("pack1/lock_idleTexture.png");
        lockActive = loadTexture("pack1/lock_activeTexture.png");
        checkboxActive = loadTexture("pack1/checkbox_active_125.png");
        checkboxIdle = loadTexture("pack1/checkbox_idle_125.png");

        deleteButtonIdle = loadTexture("pack1/button_delete_idle.png");
        deleteButtonActive = loadTexture("pack1/button_delete_active.png");

        dragHandle = loadTexture("pack1/button_drag_handle.png");
        dragHandle.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        settingsIdle = loadTexture("pack1/settings_idle.png");
        settingsActive = loadTexture("pack1/settings_active.png");

        contextMenuBackdrop = loadNinePatch("pack1/backdrop_button_contextmenu_idle.png", 8, 8, 8, 8);
        smallBoxBackdrop = loadNinePatch("pack1/backdrop_smallbox.png", 8, 8, 8, 8);
        // The loading bar keeps 1 pixel on each side and 5 on top and 6 on the bottom. Its
        // backdrop keeps 3 pixels on every edge.
        statusLoadingPatch = loadNinePatch("pack1/statusbar_loading.png", 1, 1, 5, 6);
        statusLoadingBackdropPatch = loadNinePatch("pack1/statusbar_loading_backdrop.png", 3, 3, 3, 3);
        userTextIdlePatch = loadNinePatch("pack1/textfield_usertext_Idle.png", 8, 8, 8, 8);
        userTextActivePatch = loadNinePatch("pack1/textfield_usertext_Active.png", 8, 8, 8, 8);

        // These three are taken straight from the manager without loadTexture, so they keep the
        // filter they were loaded with instead of being set to Linear.
        targetWhite = manager.get("pack1/target_white.png", com.badlogic.gdx.graphics.Texture.class);
        targetRed = manager.get("pack1/target_red.png", com.badlogic.gdx.graphics.Texture.class);
        targetCyan = manager.get("pack1/target_cyan.png", com.badlogic.gdx.graphics.Texture.class);

        // The idle checkbox patch keeps 48 pixels fixed on the left and 45 on the right. The
        // active one swaps these to 45 and 48. Neither keeps any fixed top or bottom.
        if (checkboxIdle != null) {
            checkboxIdleDrawable = new NinePatchDrawable(new NinePatch(checkboxIdle, 48, 45, 0, 0));
        }
        if (checkboxActive != null) {
            checkboxActiveDrawable = new NinePatchDrawable(new NinePatch(checkboxActive, 45, 48, 0, 0));
        }

        analogStick = loadTexture("pack1/AnalogStick.png");
        analogStick.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Splits the stick image into 140x140 cells and takes at most 6 from the first row. For
        // example, a 560-pixel-wide image gives 4 frames.
        com.badlogic.gdx.graphics.g2d.TextureRegion[][] analogSplit =
                com.badlogic.gdx.graphics.g2d.TextureRegion.split(analogStick, 140, 140);
        int count = Math.min(6, analogSplit[0].length);
        analogFrames = new TextureRegion[count];
        for (int i = 0; i < count; i++) {
            analogFrames[i] = analogSplit[0][i];
        }

        playerIndicator = loadTexture("pack1/player_indicator.png");
        playerIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Takes exactly 5 cells of 128x128 from the first row. An image narrower than 640 pixels
        // makes this loop index past the split row.
        TextureRegion[][] piSplit = TextureRegion.split(playerIndicator, 128, 128);
        playerIndicatorFrames = new TextureRegion[5];
        for (int i = 0; i < 5; i++) {
            playerIndicatorFrames[i] = piSplit[0][i];
        }

        touchIndicator = loadTexture("pack1/touch_indicator.png");
        touchIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        touchRegion = new TextureRegion(touchIndicator);

        com.badlogic.gdx.graphics.Texture arcBarTex = loadTexture("pack1/arc_bar.png");
        arcBarTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        arcBarRegion = new TextureRegion(arcBarTex);

        Texture objectBarsTex = loadTexture("pack1/object_bars.png");
        objectBarsTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        TextureRegion patchRegion = new TextureRegion(objectBarsTex, 0, 0, 5, 5);
        objectBarPatch = new NinePatch(patchRegion, 1, 1, 1, 1);
        // Unlike the patch region, this region starts one pixel down, at y=1, so it samples only
        // the interior of that cell.
        objectBarRegion = new TextureRegion(objectBarsTex, 6, 1, 3, 3);

        spritesSheet = loadTexture("pack1/backdrop_sprites_125.png");
        // cropRegion always starts at y=0. The four 118x118 frames sit side by side at x = 0, 118,
        // 236 and 354, so the sheet must be at least 472 pixels wide.
        spriteFrame1 = cropRegion(spritesSheet, 0, 118, 118);
        spriteFrame2 = cropRegion(spritesSheet, 118, 118, 118);
        spriteFrame3 = cropRegion(spritesSheet, 236, 118, 118);
        spriteFrame4 = cropRegion(spritesSheet, 354, 118, 118);

        characterAddSheet = loadTexture("pack1/Mainmenu_CharacterAdd_125.png");

        charactersCreateSheet = loadTexture("pack1/characters_create.png");
        // Four 360x720 frames side by side at x = 0, 360, 720 and 1080, so the sheet must be at
        // least 1440 pixels wide.
        characterFrame1 = cropRegion(charactersCreateSheet, 0, 360, 720);
        characterFrame2 = cropRegion(charactersCreateSheet, 360, 360, 720);
        characterFrame3 = cropRegion(charactersCreateSheet, 720, 360, 720);
        characterFrame4 = cropRegion(charactersCreateSheet, 1080, 360, 720);

        flagEnglish = loadTexture("pack1/flags_eng_125.png");
        flagIndonesian = loadTexture("pack1/flags_indo_125.png");
        flagMalay = loadTexture("pack1/flags_malay_125.png");
        flagPortuguese = loadTexture("pack1/flags_pt_125.png");
        flagThai = loadTexture("pack1/flags_thai_125.png");
        flagSpanish = loadTexture("pack1/flags_es_125.png");
        flagPolish = loadTexture("pack1/flags_pl_125.png");

        // The strip is 1 pixel wide and as tall as uiFont's line height, rounded; for example, a
        // line height of 19.6 gives 20 pixels. The earlier strip is disposed before the new one
        // replaces it. The pixmap is disposed after the Texture is built from it.
        int fieldH = Math.round(uiFont.getLineHeight());
        Pixmap pix = new Pixmap(1, fieldH, Pixmap.Format.RGBA8888);
        pix.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        pix.fill();
        if (whiteStripTexture != null) whiteStripTexture.dispose();
        Texture white = new Texture(pix);
        whiteStripTexture = white;
        pix.dispose();
        whiteDrawable = new TextureRegionDrawable(new TextureRegion(white));

        // Loads the configured language. If that language is already cached with texts,
        // loadLanguage returns without reading the file.
        loadLanguage(settings.language);

        // Points audio at pack5 under JTME in local storage and applies both volumes from
        // settings, the same steps as reload's SOUND group but without disposing first.
        AudioManager.loadBaseDir(Gdx.files.getLocalStoragePath() + "JTME/pack5/");
        AudioManager.setSoundVolume(settings.effectsVolume);
        AudioManager.setMusicVolume(settings.musicVolume);

        // Loaded last, so a missing dictionary only logs an error after every UI asset is already
        // in place.
        loadDictionary();
    }

    /**
     * Splits the texture into 32x32 cells and takes the first 4 of the top row, so the image must
     * be at least 128 pixels wide. Each frame lasts 0.15 seconds and the animation loops, making
     * one cycle 0.6 seconds. A second call with the same id replaces the stored animation.
     */
    private static void addAnimation(int id, com.badlogic.gdx.graphics.Texture texture) {
        TextureRegion[][] split = TextureRegion.split(texture, 32, 32);
        TextureRegion[] frames = new TextureRegion[4];

        for (int i = 0; i < 4; i++) {
            frames[i] = split[0][i];
            // Flips each region vertically in place. The regions come from this call's own split,
            // so other users of the texture are not affected.
            frames[i].flip(false, true);
        }

        Animation<TextureRegion> animation = new Animation<>(0.15f, frames);
        animation.setPlayMode(Animation.PlayMode.LOOP);
        animations.put(id, animation);
    }

    /**
     * When webClient is off, drops any loaded map and returns. Otherwise it reads
     * pack6/game_data.dat from local storage into a new ClientMap. A missing file is only logged,
     * and a read failure is logged as an error. In both cases clientMapInstance keeps its previous
     * value.
     */
    private static void loadClientMap(LayoutConfig settings) {
        if (!settings.webClient) {
            if (clientMapInstance != null) {
                clientMapInstance.tileData.clear();
                clientMapInstance = null;
            }
            return;
        }
        String mapPath = Gdx.files.getLocalStoragePath() + "JTME/pack6/game_data.dat";
        com.badlogic.gdx.files.FileHandle file = Gdx.files.absolute(mapPath);
        if (!file.exists()) {
            Gdx.app.log("Assets", "Mapa nativo não encontrado (será baixado): " + file.path());
            return;
        }
        try {
            byte[] data = file.readBytes();
            clientMapInstance = new app.ui.ClientMap(data);
        } catch (Exception e) {
            Gdx.app.error("Assets", "Falha ao ler arquivo do mapa.", e);
        }
    }

    /**
     * Clears and nulls the current map before loading, so a missing file leaves null rather than
     * the old map. Unlike reload's MAP group, this runs regardless of loadedCategories.
     */
    public static void reloadClientMap(LayoutConfig settings) {
        if (clientMapInstance != null) {
            clientMapInstance.tileData.clear();
            clientMapInstance = null;
        }
        loadClientMap(settings);
    }

    /**
     * Reads pack3/dictionary040.cli from local storage into a new DataTable. A missing file or a
     * failed read is logged, and the previous dictionaryInstance is kept.
     */
    private static void loadDictionary() {
        String dictionaryPath = Gdx.files.getLocalStoragePath() + "JTME/pack3/dictionary040.cli";
        com.badlogic.gdx.files.FileHandle file = Gdx.files.absolute(dictionaryPath);

        if (!file.exists()) {
            Gdx.app.error("Assets", "Dicionário não encontrado em " + file.path());
            return;
        }

        try {
            byte[] data = file.readBytes();
            dictionaryInstance = new DataTable(data);
        } catch (Exception e) {
            Gdx.app.error("Assets", "Erro ao carregar dicionário de " + file.path(), e);
        }
    }

    /**
     * Releases the minimap, the fonts, the generators, both white textures and finally the
     * manager, which disposes every texture it holds. The texture and patch fields are not nulled,
     * so they still point at disposed textures and must not be drawn after this call.
     */
    public static void disposeAll() {
        if (minimapTexture != null) {
            minimapTexture.dispose();
            minimapTexture = null;
        }
        // uiFont is disposed separately only when it is a different object from latinFont. By
        // default it is the same object, so disposing it here would free latinFont twice.
        if (uiFont != null) { if (uiFont != latinFont) uiFont.dispose(); uiFont = null; }
        if (latinFont != null) { latinFont.dispose(); latinFont = null; }
        if (thaiFont != null) { thaiFont.dispose(); thaiFont = null; }
        if (laoFont != null) { laoFont.dispose(); laoFont = null; }
        if (polishFont != null) { polishFont.dispose(); polishFont = null; }
        // The generators are released after the fonts, because incremental fonts may still render
        // glyphs through them until they are disposed.
        if (defaultFontGenerator != null) { defaultFontGenerator.dispose(); defaultFontGenerator = null; }
        if (thaiFontGenerator != null) { thaiFontGenerator.dispose(); thaiFontGenerator = null; }
        if (laoFontGenerator != null) { laoFontGenerator.dispose(); laoFontGenerator = null; }
        if (polishFontGenerator != null) { polishFontGenerator.dispose(); polishFontGenerator = null; }
        if (whitePixel != null) { whitePixel.dispose(); whitePixel = null; }
        if (whiteStripTexture != null) { whiteStripTexture.dispose(); whiteStripTexture = null; }
        manager.dispose();
    }

    /**
     * Builds a font with incremental glyph generation, full hinting, Linear filtering, gamma 1.2
     * and 2 pixels of padding on each side. Because glyphs are rendered on demand, the generator
     * must stay open as long as the font is used.
     */
    private static BitmapFont generateFont(FreeTypeFontGenerator generator, int size) {
        FreeTypeFontGenerator.FreeTypeFontParameter params = new FreeTypeFontGenerator.FreeTypeFontParameter();
        params.size = size;
        params.incremental = true;
        params.hinting = FreeTypeFontGenerator.Hinting.Full;
        params.minFilter = Texture.TextureFilter.Linear;
        params.magFilter = Texture.TextureFilter.Linear;
        params.gamma = 1.2f;
        params.padTop = 2;
        params.padLeft = 2;
        params.padBottom = 2;
        params.padRight = 2;
        return generator.generateFont(params);
    }

    /**
     * Picks a font from the script of the text: Thai, Lao or Polish if such a character appears,
     * otherwise latinFont, or uiFont when latinFont is null. A specific font that is null falls
     * through to the next check. The scale of the chosen font is reset to 1, which affects every
     * label that shares that font.
     */
    public static BitmapFont fontFor(String text) {
        BitmapFont font;
        if (text != null && !text.isEmpty()) {
            boolean thai = false;
            boolean lao = false;
            boolean polish = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // The loop stops at the first character that matches any range, so mixed text is
                // classified by whichever script appears first.
                if (c >= '\u0E00' && c <= '\u0E7F') { thai = true; break; }
                if (c >= '\u0E80' && c <= '\u0EFF') { lao = true; break; }
                // The Polish test covers Latin Extended-A and also Ó and ó. For example, "Łódź"
                // picks polishFont through Ł, and the Portuguese word "avó" also picks it, through
                // ó.
                if ((c >= '\u0100' && c <= '\u017F') || c == '\u00D3' || c == '\u00F3') { polish = true; break; }
            }
            if (thai && thaiFont != null) {
                font = thaiFont;
            } else if (lao && laoFont != null) {
                font = laoFont;
            } else if (polish && polishFont != null) {
                font = polishFont;
            } else {
                // With no special characters, for example "Hello", or with the matching font
                // missing, the Latin font is used.
                font = (latinFont != null) ? latinFont : uiFont;
            }
        } else {
            font = (latinFont != null) ? latinFont : uiFont;
        }
        if (font != null) {
            font.getData().setScale(1.0f);
        }
        return font;
    }

    /**
     * Sets the label's font from fontFor(text) before setting the text. A null label does nothing.
     * A null text becomes "" and gets the Latin font.
     */
    public static void setLabelText(Label label, String text) {
        if (label == null) return;
        BitmapFont f = fontFor(text);
        Label.LabelStyle st = label.getStyle();
        // The style is copied rather than changed in place, because a LabelStyle may be shared by
        // other labels that must keep their font. The label keeps its style when the font already
        // matches.
        if (st != null && st.font != f) {
            Label.LabelStyle ns = new Label.LabelStyle(st);
            ns.font = f;
            label.setStyle(ns);
        }
        label.setText(text == null ? "" : text);
    }

    /**
     * Empties loadedCategories, so the next reload call runs every group it is given again.
     */
    public static void clearLoadedCategories() {
        loadedCategories.clear();
    }

    /**
     * Checks for JTME/packs.properties under local storage, without reading it.
     */
    public static boolean hasPacksFile() {
        return Gdx.files.local("JTME/packs.properties").exists();
    }

    /**
     * Creates a 1x1 white texture on first use and caches it. It is not managed by the
     * AssetManager. disposeAll disposes it and sets the field to null, so the next call creates it
     * again.
     */
    public static Texture getWhitePixel() {
        if (whitePixel == null) {
            Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pix.setColor(1, 1, 1, 1);
            pix.fill();
            whitePixel = new Texture(pix);
            pix.dispose();
        }
        return whitePixel;
    }

    /**
     * Needs the path to be loaded already through loadTextures, or manager.get throws. The
     * returned texture is the shared instance for that path, so setting Linear here also changes
     * it for every other holder, such as triangleMarker and triangleMarkerIcon, which share one
     * path.
     */
    private static Texture loadTexture(String path) {
        Texture texture = manager.get(path, Texture.class);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * The nine-patch is built on the shared texture after loadTexture has set it to Linear
     * filtering.
     */
    private static NinePatch loadNinePatch(String path, int left, int right, int top, int bottom) {
        Texture texture = Assets.loadTexture(path);
        return new NinePatch(texture, left, right, top, bottom);
    }

    /**
     * Always crops from y=0 at the given x, width and height, so it suits sheets whose frames run
     * along a single top row.
     */
    private static TextureRegion cropRegion(Texture texture, int x, int w, int h) {
        return new TextureRegion(texture, x, 0, w, h);
    }
}
