/*
 * Shows a centred panel where the player picks one of four vocation and gender cards, then starts
 * character creation with the chosen card. The constructor fills the card list, fades in a dimmer,
 * builds a wide or narrow layout based on platform and aspect, and slides the panel in from the
 * right. Listeners built here receive this screen, while confirmSelection and hidePanel are the
 * package-visible entry points for them. confirmSelection stores the choice in the game settings,
 * connects the login client and switches to an OptionsScreen. resize rebuilds the content only
 * when the aspect flips between tall and wide.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class VocationSelectScreen extends ScreenAdapter implements StageProvider {
	final ClientGame game;
	private final SpriteBatch batch;
	final Stage stage;
	private final ChatState assets;
	private final LoginClient profile;

	private Container panel;
	private Actor dimmer;
	private Table content;

	/**
	 * Set once the slide-in has started, so later layoutPanel calls place the panel directly, even
	 * with animate true.
	 */
	private boolean introPlayed = false;
	/**
	 * True once hidePanel has started the slide-out. After that, layoutPanel no longer clears the
	 * panel's actions, so the exit move and its callback survive a resize.
	 */
	private boolean closing = false;
	/**
	 * True when world height is strictly greater than width. A change in this value on resize
	 * triggers a full content rebuild.
	 */
	private boolean tallLayout = false;
	/**
	 * Holds CardData entries, and every read casts the element back to CardData.
	 */
	private final List vocations = new ArrayList();
	/**
	 * One button per card in the same order as vocations, refilled on every buildVocationList
	 * call.
	 */
	final List<ImageButton> vocationButtons = new ArrayList<>();
	
	/**
	 * -1 means nothing is selected. buildVocationList sets it to 0 whenever at least one card
	 * exists, and confirmSelection range-checks it against the card count.
	 */
	int selectedIndex = -1;
	/**
	 * Replaced on every content build and starts with the first card's description.
	 */
	Label descriptionLabel;

	public VocationSelectScreen(ClientGame game, ChatState assets, LoginClient profile) {
		this.game = game;
		this.assets = assets;
		this.profile = profile;
		this.batch = new SpriteBatch();
		this.stage = new Stage(new ScreenViewport());
		// Takes input at once; show sets it again whenever the game shows this screen.
		Gdx.input.setInputProcessor(this.stage);
		// Must run before buildContent, which reads tallLayout to choose the layout.
		updateLayoutMode();

		// Card order fixes both the button order and the default selection, which is the first
		// card. confirmSelection sends each card's index field as the vocation and its rank field
		// as the gender.
		vocations.clear();
		vocations.add(new CardData(1, 1, Assets.characterFrame1, "id_warrior_male", "id_warrior_description"));
		vocations.add(new CardData(1, 2, Assets.characterFrame2, "id_warrior_female", "id_warrior_description"));
		vocations.add(new CardData(2, 1, Assets.characterFrame3, "id_wizard_male", "id_wizard_description"));
		vocations.add(new CardData(2, 2, Assets.characterFrame4, "id_wizard_female", "id_wizard_description"));

		// Full-screen black overlay that ignores touches, so it never blocks the panel drawn above
		// it.
		dimmer = new Image(Assets.getWhitePixel());
		dimmer.setColor(0.0f, 0.0f, 0.0f, 0.55f);
		Viewport viewport = this.stage.getViewport();
		dimmer.setBounds(0.0f, 0.0f, viewport.getWorldWidth(), viewport.getWorldHeight());
		dimmer.setTouchable(Touchable.disabled);
		// Alpha is zeroed after setColor so the color action fades from transparent up to 0.55
		// alpha over 0.15 s.
		dimmer.getColor().a = 0.0f;
		dimmer.addAction(Actions.color(new Color(0.0F, 0.0F, 0.0F, 0.55F), 0.15F));
		this.stage.addActor(dimmer);
		dimmer.toBack();

		content = buildContent();
		panel = new Container(content);
		panel.setBackground(new NinePatchDrawable(Assets.mainmenuBackdrop));
		panel.fill();
		// Padding equals the backdrop's nine-patch borders, so the content sits inside the frame
		// rather than over it.
		panel.pad(Assets.mainmenuBackdrop.getTopHeight(), Assets.mainmenuBackdrop.getLeftWidth(), Assets.mainmenuBackdrop.getBottomHeight(), Assets.mainmenuBackdrop.getRightWidth());

		stage.addActor(panel);
		// The first call with animate true starts the slide-in from the right.
		layoutPanel(true);
		AudioManager.playSound(1);

		stage.addListener(new KeyNavListener(this, game));
	}

	/**
	 * A square viewport counts as wide, because only a strictly greater height sets tallLayout.
	 */
	private void updateLayoutMode() {
		float worldWidth = this.stage.getViewport().getWorldWidth();
		this.tallLayout = (this.stage.getViewport().getWorldHeight() > worldWidth);
	}

	/**
	 * Builds the style from whichever default patches are loaded. Hover reuses the idle patch, and
	 * pressed falls back to idle when no active patch exists. With neither patch the button has no
	 * background, and a null text gives an empty label whose font is chosen for the empty string.
	 */
	private static TextButton createTextButton(String text) {
		TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
		buttonStyle.font = Assets.fontFor(text != null ? text : "");
		if (Assets.defaultButtonIdle != null) {
			buttonStyle.up = new NinePatchDrawable(Assets.defaultButtonIdle);
			buttonStyle.over = buttonStyle.up;
		}
		if (Assets.defaultButtonActive != null) {
			buttonStyle.down = new NinePatchDrawable(Assets.defaultButtonActive);
		} else if (Assets.defaultButtonIdle != null) {
			buttonStyle.down = new NinePatchDrawable(Assets.defaultButtonIdle);
		}
		TextButton button = new TextButton(text != null ? text : "", buttonStyle);
		button.getLabel().setAlignment(Align.center);
		button.getLabel().setWrap(false);
		return button;
	}

	/**
	 * Uses the narrow layout on a mobile platform that is not phone-like, or whenever the viewport
	 * is taller than wide. layoutPanel applies the same test, so the panel size and the chosen
	 * layout stay matched.
	 */
	private Table buildContent() {
		boolean mobilePortraitOrTv = 
			(Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike()) || 
			this.tallLayout;
		if (mobilePortraitOrTv) {
			return buildNarrowLayout();
		}
		return buildWideLayout();
	}

	/**
	 * Stacks a header, a vertically scrolling body and a footer in one column, with fixed sizes
	 * suited to landscape.
	 */
	private Table buildWideLayout() {
		String language = this.game.settings.language;
		Table root = new Table();
		root.top().left();

		Table headerBar = new Table();
		if (Assets.headerBackdrop != null) {
			headerBar.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
		}
		headerBar.pad(0.0f);
		// Header height is the header patch's total height, but never below 32, and is 32 when the
		// patch is missing.
		float headerHeight = Assets.headerBackdrop != null
				? Math.max(Assets.headerBackdrop.getTotalHeight(), 32.0F)
				: 32.0F;
		// Buttons are 2% taller than the header, and their width follows the back texture's
		// aspect, with its height floored at 1 to avoid dividing by zero. For example, a 40 header
		// gives 40.8 by 40.8 × 0.71875 ≈ 29.3, where 0.71875 is the fallback ratio.
		float headerButtonHeight = headerHeight * 1.02F;
		float headerButtonWidth = headerButtonHeight * (Assets.backButtonIdle != null
				? (float) Assets.backButtonIdle.getWidth() / Math.max(1.0F, (float) Assets.backButtonIdle.getHeight())
				: 0.71875F);
		ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle();
		backButtonStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
		if (Assets.backButtonActive != null) {
			backButtonStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
		} else {
			backButtonStyle.imageDown = backButtonStyle.imageUp;
		}
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.getImage().setScaling(Scaling.fit);
		backButton.getImageCell().pad(0.0F).expand().fill();
		backButton.addListener(new StartScreenListener(this));
		Label headerTitleLabel = UiHelper.createLabel(Assets.translate(language, "id_new_game_vocation"),
				Color.WHITE, false, 1);
		// The invisible spacer is as large as the back button, which balances the row so the title
		// stays centred.
		Actor headerSpacer = new Actor();
		headerSpacer.setTouchable(Touchable.disabled);
		// Negative padding pulls the back button 4 units outward into the header edge.
		headerBar.add(backButton).size(headerButtonWidth, headerButtonHeight).left().padLeft(-4.0f);
		headerBar.add(headerTitleLabel).expand().fill().center().minWidth(0.0F);
		headerBar.add(headerSpacer).size(headerButtonWidth, headerButtonHeight).right().padRight(-4.0f);
		root.add(headerBar).growX().height(headerHeight).row();

		Table contentBody = new Table();
		contentBody.top().left();
		contentBody.defaults().pad(8.0F).space(0.0F).growX();
		// A fixed 1.1 scale gives cells 129.8 wide and 259.6 tall, leaving 50 units of the
		// 309.6-unit row for names and padding.
		float portraitScale = 1.10F;
		float listVertPad = 6.0F;
		contentBody.add(buildVocationList(language, portraitScale, listVertPad)).growX().height(309.6F).padBottom(2.0f)
				.row();

		// Starts with the first card's text, matching the default highlight that buildVocationList
		// sets.
		String firstDescKey = ((CardData) vocations.get(0)).descriptionKey;
		descriptionLabel = UiHelper.createLabel(Assets.translate(language, firstDescKey), Color.WHITE, true, 8);
		Table descBox = new Table();
		descBox.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
		descBox.add(descriptionLabel).growX().pad(10.0F).minHeight(72.0F);
		contentBody.add(descBox).growX().padTop(2.0f).row();
		ScrollPane bodyScroll = new ScrollPane(contentBody);
		styleScrollPane(bodyScroll);
		root.add(bodyScroll).grow().row();

		// The footer button is 85% of the list-item patch height but at least 38, so a 50-unit
		// patch gives 42.5.
		float footerBtnHeight = Math.max(Assets.listItemIdle.getTotalHeight() * 0.85F, 38.0F);
		String okLabel = Assets.translate(language, "id_ok");
		TextButton okButton = createTextButton(okLabel != null ? okLabel : "OK");
		okButton.addListener(new ResetListener(this));
		Table footerBar = new Table();
		footerBar.top().left();
		footerBar.defaults().pad(0.0F).space(0.0F).growX();
		// The empty expanding cell pushes the 160-wide OK button to the right edge.
		footerBar.add().expandX().height(footerBtnHeight);
		footerBar.add(okButton).height(footerBtnHeight).width(160.0F).right();
		root.add(footerBar).growX().row();
		return root;
	}

	/**
	 * Same structure as the wide layout, but sized from the viewport and given larger padding, for
	 * portrait or tablet screens.
	 */
	private Table buildNarrowLayout() {
		String language = this.game.settings.language;
		Table root = new Table();
		root.top().left();

		Table headerBar = new Table();
		if (Assets.headerBackdrop != null) {
			headerBar.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
		}
		headerBar.pad(0.0f);
		// Header height comes from LayoutConfig.getBaseWidth, and its buttons fill 80% of it.
		float headerHeight = LayoutConfig.getBaseWidth();
		float headerButtonHeight = headerHeight * 0.8F;
		float headerButtonWidth = headerButtonHeight * (Assets.backButtonIdle != null
				? (float) Assets.backButtonIdle.getWidth() / Math.max(1.0F, (float) Assets.backButtonIdle.getHeight())
				: 0.71875F);
		ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle();
		backButtonStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
		if (Assets.backButtonActive != null) {
			backButtonStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
		} else {
			backButtonStyle.imageDown = backButtonStyle.imageUp;
		}
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.getImage().setScaling(Scaling.fit);
		backButton.getImageCell().pad(0.0F).expand().fill();
		backButton.addListener(new StartScreenAltListener(this));
		Label headerTitleLabel = UiHelper.createLabel(Assets.translate(language, "id_new_game_vocation"),
				Color.WHITE, false, 1);
		Actor headerSpacer = new Actor();
		headerSpacer.setTouchable(Touchable.disabled);
		// Unlike the wide layout, the buttons are inset 15 units from the header edges.
		headerBar.add(backButton).size(headerButtonWidth, headerButtonHeight).left().padLeft(15.0f);
		headerBar.add(headerTitleLabel).expand().fill().center().minWidth(0.0F);
		headerBar.add(headerSpacer).size(headerButtonWidth, headerButtonHeight).right().padRight(15.0f);
		root.add(headerBar).growX().height(headerHeight).row();

		Table contentBody = new Table();
		contentBody.top().left();
		contentBody.defaults().pad(10.0F).space(4.0F).growX();
		float worldHeight = this.stage.getViewport().getWorldHeight();
		float targetListHeight = worldHeight * 0.26f;
		// Aims for a portrait list about 26% of world height, measured against the 236-unit icon
		// height, and clamped to the range 1.65 to 2.60. For example, a height of 1200 gives 312 /
		// 236 ≈ 1.32, which is raised to 1.65. That makes icons 389.4 tall and the row 459.4 tall
		// with its 70-unit allowance.
		float portraitScale = MathUtils.clamp(targetListHeight / 236.0F, 1.65F, 2.60F);
		float listVertPad = 16.0F;
		float listH = 236.0F * portraitScale + 70.0F * 1.0F;
		contentBody.add(buildVocationList(language, portraitScale, listVertPad)).growX().height(listH).padBottom(2.0f)
				.row();

		String firstDescKey = ((CardData) vocations.get(0)).descriptionKey;
		descriptionLabel = UiHelper.createLabel(Assets.translate(language, firstDescKey), Color.WHITE, true, 8);
		Table descBox = new Table();
		descBox.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
		descBox.add(descriptionLabel).growX().pad(15.0F).minHeight(100.0F);
		contentBody.add(descBox).growX().padTop(2.0f).row();
		ScrollPane bodyScroll = new ScrollPane(contentBody);
		styleScrollPane(bodyScroll);
		root.add(bodyScroll).grow().row();

		String okLabel = Assets.translate(language, "id_ok");
		TextButton okButton = createTextButton(okLabel != null ? okLabel : "OK");
		okButton.addListener(new ResetAltListener(this));
		Table footerTable = new Table();
		// The footer row is 110 tall, and the OK button spans its full width.
		footerTable.defaults().growX().height(110.0f);
		footerTable.add(okButton).pad(10.0f);
		root.add(footerTable).growX().padBottom(10.0F).row();
		return root;
	}

	private ScrollArrowTable buildVocationList(String language, float portraitScale, float listVertPad) {
		// Clearing first stops a rebuild from keeping buttons from the previous layout, so
		// positions in vocationButtons match vocations again.
		vocationButtons.clear();
		// Cells are half as wide as tall, 118 by 236 at scale 1, with side padding of 5% of the
		// cell width (5.9 at scale 1).
		float portraitCellSize = 118.0f * portraitScale;
		float portraitIconSize = 236.0f * portraitScale;
		float iconPad = portraitCellSize * 0.05f;
		// Both drawables are shared by all cards. Each button has its own style, so highlighting
		// one card means swapping its style's up and down between these two.
		NinePatchDrawable inactiveItemBg = new NinePatchDrawable(Assets.vocationIdle);
		NinePatchDrawable activeItemBg = new NinePatchDrawable(Assets.vocationActive);
		Table listTable = new Table();
		listTable.top().left();
		listTable.defaults().top().padLeft(iconPad).padRight(iconPad);
		for (int i = 0; i < vocations.size(); i++) {
			// A per-iteration copy of i that the selection listener for this card receives as its
			// position.
			int idx = i;
			CardData vocation = (CardData) vocations.get(i);
			ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
			// Up and down both start inactive, so a press shows no change until the style is
			// switched to the active drawable.
			style.up = inactiveItemBg;
			style.down = inactiveItemBg;
			style.imageUp = new TextureRegionDrawable(vocation.iconRegion);
			style.imageDown = style.imageUp;
			ImageButton btn = new ImageButton(style);
			btn.getImage().setScaling(Scaling.fit);
			btn.pad(0.0F);
			btn.getImageCell().pad(listVertPad);
			vocationButtons.add(btn);
			String nameText = Assets.translate(language, vocation.nameKey);
			Label nameLabel = UiHelper.createLabel(nameText, Color.WHITE, false, 1);
			Table itemCell = new Table();
			itemCell.top();
			itemCell.add(btn).size(portraitCellSize, portraitIconSize).row();
			itemCell.add(nameLabel).growX().padTop(iconPad).row();
			btn.addListener(new SelectionListener(this, inactiveItemBg, activeItemBg, idx, vocation, language));
			listTable.add(itemCell);
		}
		// Every build resets the highlight and selectedIndex to the first card. This matches the
		// description label, which both layouts set to the first card's text.
		if (!vocationButtons.isEmpty()) {
			((ImageButton) vocationButtons.get(0)).getStyle().up = activeItemBg;
			((ImageButton) vocationButtons.get(0)).getStyle().down = activeItemBg;
			selectedIndex = 0;
		}
		Table contentRow = new Table();
		contentRow.top().left();
		// Expanding empty cells on both sides centre the cards when they are narrower than the
		// visible area.
		contentRow.add().expandX().fillX();
		contentRow.add(listTable);
		contentRow.add().expandX().fillX();
		ScrollPane listScroll = new ScrollPane(contentRow);
		listScroll.setFadeScrollBars(false);
		// Scrolls horizontally only, and forced scrolling on X keeps the pane draggable even when
		// the cards fit.
		listScroll.setScrollingDisabled(false, true);
		listScroll.setForceScroll(true, false);
		listScroll.setOverscroll(false, false);
		listScroll.setFlickScroll(true);
		listScroll.setSmoothScrolling(true);
		listScroll.setTouchable(Touchable.enabled);
		// Laying out first computes the scroll range, so setScrollX can start the view at the left
		// edge.
		listScroll.layout();
		listScroll.setScrollX(0.0f);

		// Arrows are 28% of the cell width and rotated by ±90° about their centre, since origin 1
		// is Align.center. Both start hidden and are handed to ScrollArrowTable together with the
		// pane.
		float arrowSize = portraitCellSize * 0.28f;
		Image leftArrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.triangleMarker)));
		leftArrow.setScaling(Scaling.fit);
		leftArrow.setSize(arrowSize, arrowSize);
		leftArrow.setOrigin(1);
		leftArrow.setRotation(-90.0f);
		leftArrow.setTouchable(Touchable.disabled);
		leftArrow.setVisible(false);

		Image rightArrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.triangleMarker)));
		rightArrow.setScaling(Scaling.fit);
		rightArrow.setSize(arrowSize, arrowSize);
		rightArrow.setOrigin(1);
		rightArrow.setRotation(90.0f);
		rightArrow.setTouchable(Touchable.disabled);
		rightArrow.setVisible(false);

		ScrollArrowTable root = new ScrollArrowTable(this, listScroll, leftArrow, rightArrow);
		root.add(leftArrow).size(arrowSize).padRight(4.0f);
		root.add(listScroll).grow();
		root.add(rightArrow).size(arrowSize).padLeft(4.0f);
		return root;
	}

	/**
	 * Vertical-only scrolling with the bar always drawn, forced on Y, no overscroll bounce, and
	 * flick and smooth scrolling on.
	 */
	private static void styleScrollPane(ScrollPane pane) {
		pane.setFadeScrollBars(false);
		pane.setScrollingDisabled(true, false);
		pane.setForceScroll(false, true);
		pane.setOverscroll(false, false);
		pane.setFlickScroll(true);
		pane.setSmoothScrolling(true);
		pane.setTouchable(Touchable.enabled);
	}

	final void confirmSelection() {
		// Any out-of-range index, including -1 when no list was built, falls through to a
		// translated prompt dialog.
		if (selectedIndex >= 0 && selectedIndex < vocations.size()) {
			CardData vocation = (CardData) vocations.get(selectedIndex);
			AudioManager.playSound(3);
			int vocClass = vocation.index;
			int gender = vocation.rank;
			LayoutConfig settings = this.game.settings;
			// creatingCharacter, vocation and gender stay changed even when the connection below fails.
			settings.creatingCharacter = true;
			settings.vocation = vocClass;
			settings.gender = gender;
			// The three calls run in order on the calling thread. Any IOException disconnects the
			// client, shows the exception text in a dialog and leaves this screen open.
			try {
				this.profile.connect(settings.loginHost, settings.loginPort);
				this.profile.sendLogin(settings.clientVersion, settings.language, settings.clientName, LayoutConfig.getPlatformScale());
				this.profile.sendGameServerRequest(settings.serverWorld);
			} catch (IOException e) {
				this.profile.disconnect();
				Dialogs2.show(this.stage, e.toString());
				return;
			}
			// The screen switch is deferred to the render thread's next loop, and passes the
			// stored vocation and gender to the new OptionsScreen.
			Gdx.app.postRunnable(() -> {
				this.game.setScreen(new OptionsScreen(this.game, settings.vocation, settings.gender, this.assets, this.profile));
			});
			return;
		}
		Dialogs2.show(this.stage, Assets.translate(this.game.settings.language, "id_select_vocation_first"));
	}

	private void layoutPanel(boolean animate) {
		Viewport viewport = this.stage.getViewport();
		float worldWidth = viewport.getWorldWidth();
		float worldHeight = viewport.getWorldHeight();
		float uiScale = LayoutConfig.getUiScale();
		float normalizedWidth;
		float normalizedHeight;
		// The narrow case takes 95% of the width and 90% of the height without dividing by
		// uiScale. The wide case divides by uiScale and caps at 680 by 510 before the panel is
		// scaled back up. For example, a 1280×720 world at uiScale 1.5 gives min(680, 810.7) = 680
		// by min(510, 456) = 456, drawn at 1020×684.
		if ((Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike()) || this.tallLayout) {
			normalizedWidth = worldWidth * 0.95f;
			normalizedHeight = worldHeight * 0.9f;
		} else {
			float percentBase = 0.95f;
			normalizedWidth = Math.min(680.0F, worldWidth * percentBase / uiScale);
			normalizedHeight = Math.min(510.0F, worldHeight * percentBase / uiScale);
		}
		float width = Math.round(normalizedWidth);
		float height = Math.round(normalizedHeight);
		if (this.dimmer != null) {
			this.dimmer.setBounds(0.0f, 0.0f, worldWidth, worldHeight);
		}
		if (this.panel != null) {
			// Cancels an in-flight slide-in so a resize does not leave the panel off centre. The
			// slide-out keeps running, so onComplete still runs.
			if (!this.closing) {
				this.panel.clearActions();
			}
			this.panel.setSize(width, height);
			// Scaling affects drawing only when the group is transformed.
			this.panel.setTransform(true);
			this.panel.setScale(uiScale);
			UiHelper.applyFontScale(this.panel, uiScale);
			float scaledWidth = width * uiScale;
			float scaledHeight = height * uiScale;
			// Centring uses the scaled size, so the 1020×684 example sits at (130, 18).
			float targetX = Math.round((worldWidth - scaledWidth) * 0.5f);
			float targetY = Math.round((worldHeight - scaledHeight) * 0.5f);
			if (animate && !this.introPlayed) {
				// Starts the panel just past the right edge and moves it to centre over 0.3 s, and
				// only once per screen.
				this.panel.setPosition(worldWidth, targetY);
				this.panel.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
				this.introPlayed = true;
			} else {
				this.panel.setPosition(targetX, targetY);
			}
		}
	}

	/**
	 * With no panel, runs the callback straight away and skips a null one. Otherwise it fades the
	 * dimmer to transparent over 0.2 s while the panel slides right over 0.3 s at its current Y,
	 * then runs the callback.
	 */
	final void hidePanel(Runnable onComplete) {
		if (this.panel == null) {
			if (onComplete != null) {
				onComplete.run();
			}
		} else {
			if (this.dimmer != null) {
				this.dimmer.addAction(Actions.color(new Color(0.0F, 0.0F, 0.0F, 0.0F), 0.2F));
			}
			float worldWidth = this.stage.getViewport().getWorldWidth();
			float panelY = this.panel.getY();
			AudioManager.playSound(2);
			// Set before the sequence is added, so a resize during the slide-out does not clear
			// it.
			this.closing = true;
			this.panel.addAction(Actions.sequence(
					Actions.moveTo(worldWidth, panelY, 0.3f, Interpolation.smooth),
					Actions.run(onComplete)));
		}
	}

	@Override
	public final void show() {
		super.show();
		Gdx.input.setInputProcessor(this.stage);
	}

	/**
	 * Clears the colour buffer and draws the full-screen backdrop through this screen's own batch
	 * with the stage camera's projection. It then updates the stage and draws it on top.
	 */
	@Override
	public final void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		this.batch.setProjectionMatrix(this.stage.getCamera().combined);
		this.batch.begin();
		UiHelper.drawFilled(this.batch, Assets.menuScreenBackdrop, this.stage.getViewport().getWorldWidth(), this.stage.getViewport().getWorldHeight());
		this.batch.end();
		this.stage.act(delta);
		this.stage.draw();
	}

	@Override
	public final void resize(int width, int height) {
		// The viewport is updated, with the camera centred, before the mode check, because
		// updateLayoutMode reads the new world size.
		this.stage.getViewport().update(width, height, true);
		boolean wasTall = this.tallLayout;
		updateLayoutMode();
		// Only a tall/wide flip rebuilds the content, which resets the buttons, selection and
		// description to the first card. layoutPanel runs again in every case, so after a rebuild
		// it runs twice.
		if (wasTall != this.tallLayout && this.panel != null) {
			this.panel.setActor(null);
			this.content = buildContent();
			this.panel.setActor(this.content);
			layoutPanel(false);
		}
		layoutPanel(false);
	}

	@Override
	public final void dispose() {
		this.stage.dispose();
		this.batch.dispose();
	}

	@Override
	public final Stage getStage() {
		return this.stage;
	}
}
