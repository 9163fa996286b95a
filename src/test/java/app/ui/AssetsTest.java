package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The shipped data: the images, fonts and packs load as the splash screen loads them,
 * and the language file has text for every id the code translates. The GL test opens a real
 * window (xvfb-run on CI); the working directory is the project root, as in the README.
 */
class AssetsTest {

    /**
     * The splash screen's loading path: every queued pack1 image loads, init cuts the sheets and
     * builds the fonts, and the packs (present because JTME/packs.properties is there) give the
     * entries the code uses as constants and the ids the game server stand-in sends.
     */
    @Test
    void splashLoadsEveryImageAndThePacksReportTheirEntries() {
        inWindow(() -> {
            LayoutConfig settings = new LayoutConfig();
            Assets.loadTextures();
            assertEquals(0, Assets.getAssetManager().getQueuedAssets());
            assertTrue(Assets.hasPacksFile());
            Assets.clearLoadedCategories();
            Assets.reload(OptionsTab.values(), settings);
            Assets.init(settings);
            new Texture(Gdx.files.internal("pack1/backdrop_menu_start.png")).dispose();

            assertEquals(30, Assets.iconFrames.length);
            assertEquals(30, Assets.statusIconFrames.length);
            assertTrue(Assets.uiFont.getData().hasGlyph('W'));

            for (int id : new int[] {593, 594, 596, 528, 529, 530, 531}) {
                assertNotNull(Assets.iconLoaderInstance.getIcon(id), "icon " + id);
            }
            for (int id : new int[] {528, 529, 530, 531, 532, 533, 534, 535}) {
                assertNotNull(Assets.outfitLoaderInstance.getOutfit(id), "outfit " + id);
            }
            for (int id : new int[] {2561, 2562, 2563, 2604, 2605}) {
                assertFalse(Assets.tileLoaderInstance.getTile(id).mirrored, "ground " + id + " walkable");
            }
            assertTrue(Assets.tileLoaderInstance.getTile(2570).mirrored, "wall blocks");
            assertTrue(Assets.tileLoaderInstance.getTile(2571).mirrored, "tree blocks");
            assertTrue(Assets.tileLoaderInstance.getTile(2580).flagH, "depot is a use-from-below object");
            for (int id = 769; id <= 776; id++) {
                assertNotNull(Assets.itemLoaderInstance.getItem(id), "item " + id);
            }
            for (int id : new int[] {2565, 2566, 5121}) {
                assertNotNull(Assets.mobLoaderInstance.getMobSet(id).getFrame(3, 0f), "creature " + id);
            }
            assertNotNull(Assets.effectLoaderInstance.getEffect(1));
            assertNotNull(Assets.lightLoaderInstance.getLightSet(1));
            assertNotNull(Assets.subOutfitLoaderInstance.getSubOutfit(1));
        });
    }

    /**
     * Every id the code translates (the literal ids, the key-binding rows and the six death
     * messages) has non-empty text in every language the client offers.
     */
    @Test
    void languageFileTranslatesEveryIdInEveryLanguage() throws Exception {
        Set<String> ids = literalIds();
        for (KeyAction action : KeyAction.values()) {
            ids.add("id_action_" + action.name().toLowerCase());
        }
        for (int i = 1; i <= 6; i++) {
            ids.add("id_motivation_after_death_" + i);
        }
        inHeadless(() -> {
            for (String language : Assets.languageCodes) {
                for (String id : ids) {
                    String text = Assets.translate(language, id);
                    assertNotEquals(id, text, language + " " + id);
                    assertFalse(text.isEmpty(), language + " " + id);
                }
            }
            // A code with no element of its own falls back to English; an unknown id comes back as is.
            assertEquals(Assets.translate("en", "id_ok"), Assets.translate("xx", "id_ok"));
            assertEquals("id_not_there", Assets.translate("en", "id_not_there"));
        });
    }

    private static Set<String> literalIds() throws IOException {
        Set<String> ids = new TreeSet<>();
        Pattern literal = Pattern.compile("\"(id_[A-Za-z0-9_]*[A-Za-z0-9])\"");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = literal.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                while (m.find()) {
                    ids.add(m.group(1));
                }
            }
        }
        assertTrue(ids.size() > 100);
        return ids;
    }

    private static void inWindow(Runnable body) {
        Throwable[] failure = new Throwable[1];
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(640, 480);
        config.disableAudio(true);
        new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                try {
                    body.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    Gdx.app.exit();
                }
            }
        }, config);
        rethrow(failure[0]);
    }

    private static void inHeadless(Runnable body) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        new HeadlessApplication(new ApplicationAdapter() {
            @Override
            public void create() {
                try {
                    body.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                    Gdx.app.exit();
                }
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        rethrow(failure[0]);
    }

    private static void rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t != null) {
            throw new RuntimeException(t);
        }
    }
}
