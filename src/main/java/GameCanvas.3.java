import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener

{
	/**
	 * 暂停返回时恢复的界面状态
	 */
	public static byte mode;
	static final String[] mainMenuItems;
	static final String[] statLabels;
	static final String[] eventTexts;
	static final String[] itemNames;
	static final String[] buyLabels;
	static int[] cellOrder;
	static final String[] bagItemNames;
	static final String[] npcNames;
	static final String[] equipNames;
	static final int[] equipPrices;
	static final String[] captionTexts;
	static final int[] armorDefense;
	/**
	 * 当前界面状态
	 */
	static byte screenState;
	public static int focusIndex;
	static final Font largeFont;
	static final Font textFont;
	Image backgroundImage;
	int chapterIndex;
	Image iconImage;
	static byte soundOn;
	Menu currentPage;
	/**
	 * MIDI 音乐播放器
	 */
	public static MusicPlayer midiPlayer;
	static DialogBox dialogBox;
	byte prevState;
	int selectedSkill;
	static Sprite player;
	String[] cellNames;
	static int mapWidth;
	static int mapHeight;
	boolean hasWeapon;
	boolean downPressed;
	boolean hasSkill;
	boolean isMenuOpen;
	boolean flashing;
	boolean fireHeld;
	int selectedIndex;
	int enemyAtk;
	boolean canPush;
	int scrollOffset;
	Image[] cachedImages;
	/**
	 * -1 means no weapon slot is equipped; armorIndex uses the same convention.
	 */
	int equippedWeaponSlot = -1;
	int armorIndex = -1;
	byte bpSelection;
	boolean hasSave;
	static Vector bagItems;
	static byte[] itemCounts2;
	static byte[] equipIndices;
	byte itemTypeCount;
	byte equipCount;
	Menu attackPanel;
	Menu itemPanel;
	Menu itemMenu;
	Menu menu;
	Menu mainMenu;
	Menu itemMenu2;
	Menu panelH;
	Menu confirmPanel;
	Menu equipListMenu;
	Menu dialog;
	Menu skillMenu;
	Menu aboutPanel;
	Menu castSkillMenu;
	Menu buyEquipMenu;
	Menu loadPanel;
	Menu buyScrollMenu;
	static String[] bodyLines;
	int pageIndex = 0;
	Menu bagMenu;
	Image background;
	Image bannerImage2;
	int closeTimer;
	public String[] extraStrings;
	String[][] cmdTable;
	int scrollOffset2 = 0;
	int cmdIndexB = 0;
	Menu cmdPanel;
	byte cmdFlag;
	public int score = 0;
	Menu coinPanel;
	Menu skillBookNotice;
	/**
	 * -1 means no purchase is pending; otherwise it holds the shop state that started one.
	 */
	byte pendingAction = -1;
	byte pendingSkill = -1;
	public static int gameState;
	public static boolean invertKeys;
	Animation effectA;
	Animation effectB;
	String[] mapFileNames = { "/m01.r", "/m02.r", "/m03.r", "/m04.r", "/m05.r", "/m06.r", "/m07.r", "/m08.r" };
	SpellData animation;
	int hideCount = 0;
	private boolean isLocked;
	/**
	 * 标题菜单光标位置
	 */
	private byte menuState;

	/**
	 * Every key press is dispatched on screenState, and each branch sets the next state itself.
	 * When invertKeys is set, negative key codes are turned into their absolute values first;
	 * while flashing, every key is ignored.
	 */
	public final void keyPressed(int key) {
		if (invertKeys)
			key = Math.abs(key);
		if (flashing)
			return;
		switch (screenState) {
		case 11:
			switch (key) {
			case -7:
			case 21:
				attackPanel = new Menu(null, mainMenuItems, 180, 92, mainMenuItems.length, 1, iApp.screenWidth - 195);
				bpSelection = 0;
				attackPanel.selected = bpSelection;
				attackPanel.focus();
				screenState = 16;
				break;
			case -6:
			case 22:
				buyScrollMenu.reset();
				buyScrollMenu.title = itemNames[0];
				buyScrollMenu.prepareItems();
				buyScrollMenu.focus();
				screenState = 39;
				break;
			case -5:
			case 20:
			case KEY_NUM5:
				// Interaction only runs when canPlaceSprite(player) is false and gameState is 5.
				// When canPush is clear it talks to the live sprite selectedIndex; otherwise it
				// runs the script of cell enemyAtk, which must lie inside the mapWidth * mapHeight
				// grid.
				if (!canPlaceSprite(player) && gameState == 5) {
					if (!canPush) {
						if (findSpriteById(selectedIndex) != null && mainMenu == null
								&& findSpriteById(selectedIndex).hp > 0) {
							findSpriteById(selectedIndex).setFacingRight(player.facing);
							openDialog(dialogBox, findSpriteById(selectedIndex).soundFile);
							setState(3);
						}
					} else {
						int cellIndex;
						if (enemyAtk >= 0 && enemyAtk < mapWidth * mapHeight
								&& (cellIndex = findScriptIndex(enemyAtk)) > -1) {
							openDialog(dialogBox, "/" + cellNames[cellIndex]);
							setState(3);
						}
					}
				}
				break;
			case -4:
			case 5:
			case KEY_NUM6:
				isMenuOpen = true;
				break;
			case -3:
			case 2:
			case KEY_NUM4:
				hasSkill = true;
				break;
			case -2:
			case 6:
			case KEY_NUM8:
				downPressed = true;
				break;
			case -1:
			case 1:
			case KEY_NUM2:
				hasWeapon = true;
				break;
			default:
				break;
			}
			// Movement runs after every key in this state, using the direction flags set above;
			// keyReleased clears them again.
			handleMovementInput();
			scrollOffset = 0;
			return;
		case 12:
			if (!isActionKey(key) && key != -2 && key != KEY_NUM8 && key != 6)
				break;
			// 翻页：每次前进两行，接近末尾时只前进一行
			if (pageIndex + 2 >= bodyLines.length - 1)
				pageIndex += 1;
			else
				pageIndex += 2;
			// Paging example with 6 body lines: pageIndex goes 0, 2, 4, then 5 (4 + 2 reaches 5,
			// so it steps by one). At 5 the text is done, the images are dropped and play resumes
			// in state 11.
			if (pageIndex >= bodyLines.length - 1) {
				if (background != null)
					background = null;
				bannerImage2 = null;
				setState(3);
				screenState = 11;
				return;
			}
			break;
		case 16:
			attackPanel.handleKey(key);
			bpSelection = (byte) attackPanel.getSelected();
			if (key != -7 && key != 21)
				break;
			bpSelection = 0;
			attackPanel = null;
			// Closing the attack panel drops every cached image so the collector can reclaim them
			// before play resumes.
			for (int i = 0; i < cachedImages.length; i++)
				cachedImages[i] = null;
			System.gc();
			screenState = 11;
			return;
		case 17:
			if (!isActionKey(key) && key != -7 && key != 21)
				break;
			itemPanel = null;
			attackPanel.focus();
			screenState = 16;
			return;
		case 18:
			menu.handleKey(key);
			if (key != -7 && key != 21)
				break;
			menu = null;
			attackPanel.focus();
			screenState = 16;
			return;
		case 19:
			if (this.mainMenu == null || !this.mainMenu.enabled)
				break;
			// 五个选项呈十字排列，方向键在其间移动光标
			switch (key) {
			case -5:
			case 20:
			case KEY_NUM5:
				this.mainMenu.handleKey(key);
				return;
			case -4:
			case 5:
			case KEY_NUM6:
				if (this.mainMenu.getSelected() == 0 || this.mainMenu.getSelected() == 2 || this.mainMenu.getSelected() == 4)
					this.mainMenu.selected = 1;
				else if (this.mainMenu.getSelected() == 1)
					this.mainMenu.selected = 3;
				else if (this.mainMenu.getSelected() == 3)
					this.mainMenu.selected = 0;
				return;
			case -3:
			case 2:
			case KEY_NUM4:
				if (this.mainMenu.getSelected() == 0 || this.mainMenu.getSelected() == 2 || this.mainMenu.getSelected() == 4)
					this.mainMenu.selected = 3;
				else if (this.mainMenu.getSelected() == 3)
					this.mainMenu.selected = 1;
				else if (this.mainMenu.getSelected() == 1)
					this.mainMenu.selected = 0;
				return;
			case -2:
			case 6:
			case KEY_NUM8:
				if (this.mainMenu.getSelected() == 0 || this.mainMenu.getSelected() == 1 || this.mainMenu.getSelected() == 3)
					this.mainMenu.selected = 2;
				else if (this.mainMenu.getSelected() == 2)
					this.mainMenu.selected = 4;
				else if (this.mainMenu.getSelected() == 4)
					this.mainMenu.selected = 0;
				return;
			case -1:
			case 1:
			case KEY_NUM2:
				if (this.mainMenu.getSelected() == 0 || this.mainMenu.getSelected() == 1 || this.mainMenu.getSelected() == 3)
					this.mainMenu.selected = 4;
				else if (this.mainMenu.getSelected() == 4)
					this.mainMenu.selected = 2;
				else if (this.mainMenu.getSelected() == 2)
					this.mainMenu.selected = 0;
				return;
			default:
				return;
			}
		case 20:
			confirmPanel.handleKey(key);
			if (key != -7 && key != 21)
				break;
			confirmPanel = null;
			screenState = 11;
			return;
		case 21:
			itemMenu2.handleKey(key);
			itemMenu2.title = bagItemNames[itemMenu2.getSelected()];
			if (key == -7 || key == 21) {
				screenState = 20;
				confirmPanel.focus();
				return;
			}
			if (isActionKey(key)) {
				// pendingAction records which shop screen started the purchase. When money is
				// short, the same dialog state 23 shows the coin offer instead.
				pendingAction = 21;
				int expense = itemPrice(itemMenu2.getSelected());
				if (player.money - expense < 0) {
					String[] infoLines = wrapTextLines("对不起你的银两不足不能购买！获得5000两游戏币，只需1条（2元/条）。示例工作室客服：000-00000000",
							iApp.screenWidth - 35);
					coinPanel = new Menu(null, infoLines, 5, iApp.screenHeight - 170, infoLines.length, 1, iApp.screenWidth - 18);
					dialog.title = "购买5000游戏币";
				} else {
					dialog.title = "购买物品";
				}
				dialog.reset();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 22:
			panelH.handleKey(key);
			if (key == -7 || key == 21) {
				screenState = 20;
				panelH = null;
				confirmPanel.focus();
			}
			if (isActionKey(key) && bagItems.size() > 0) {
				dialog.title = "卖出物品";
				dialog.reset();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 23:
		case 26:
		case 41:
			dialog.handleKey(key);
			return;
		case 24:
		case 25:
			itemMenu.handleKey(key);
			if (itemMenu.getSelected() >= 0)
				itemMenu.title = bagItemNames[usableItemAt(itemMenu.getSelected())];
			if (key == -7 || key == 21) {
				// prevState decides where Back returns: the main menu (19) or the attack panel
				// (16). It also picks the use-item dialog state, 26 or 23.
				if (prevState == 19) {
					mainMenu.focus();
					screenState = 19;
				} else {
					attackPanel.focus();
					screenState = 16;
				}
			}
			if (isActionKey(key) && itemMenu.items.length > 0 && itemMenu.getSelected() >= 0) {
				dialog.title = "使用物品";
				dialog.reset();
				dialog.focus();
				if (prevState == 19) {
					screenState = 26;
					return;
				}
				screenState = 23;
				return;
			}
			break;
		case 27:
			if (this.bagMenu != null) {
				bagMenu.handleKey(key);
				bagMenu.title = bagItemNames[bagMenu.selected];
			}
			if (key == -7) {
				bagMenu = null;
				screenState = 19;
				return;
			}
			break;
		case 28:
			skillMenu.handleKey(key);
			if (skillMenu.getSelected() >= 0) {
				// The selected skill's SpellData is reloaded on each key so the title shows that
				// skill's message.
				animation = new SpellData(mapFileNames[itemCounts2[skillMenu.getSelected()]]);
				skillMenu.title = animation.message;
			}
			if (key != -7 && key != 21)
				break;
			attackPanel.focus();
			screenState = 16;
			return;
		case 30:
			aboutPanel.handleKey(key);
			if (aboutPanel.getSelected() >= 0)
				aboutPanel.title = captionTexts[equipIndices[aboutPanel.getSelected()]];
			if (key == -7 || key == 21) {
				attackPanel.focus();
				screenState = 16;
				return;
			}
			if (isActionKey(key) && aboutPanel.getSelected() >= 0) {
				int chosenIndex;
				if ((chosenIndex = aboutPanel.getSelected()) >= 0) {
					// An item that is the equipped weapon slot or armorIndex cannot be swapped; a
					// notice is shown and the list keeps focus.
					if (chosenIndex == equippedWeaponSlot || chosenIndex == armorIndex) {
						showChoices("此装备正在使用中！", 500, (byte) 0);
						aboutPanel.focus();
						break;
					}
					dialog.title = "更换装备";
					dialog.reset();
					dialog.focus();
					screenState = 23;
				}
				return;
			}
			break;
		case 32:
			castSkillMenu.handleKey(key);
			if (castSkillMenu.getSelected() >= 0) {
				animation = new SpellData(mapFileNames[itemCounts2[castSkillMenu.getSelected()]]);
				castSkillMenu.title = animation.message;
			}
			if (key == -7 || key == 21) {
				mainMenu.focus();
				screenState = 19;
				return;
			}
			if (isActionKey(key) && castSkillMenu.getSelected() >= 0) {
				pendingSkill = 19;
				selectedSkill = itemCounts2[castSkillMenu.getSelected()];
				animation = new SpellData(mapFileNames[selectedSkill]);
				// While score is 0, casting opens the skill-book offer in state 41 instead.
				if (score == 0) {
					String[] infoLines = wrapTextLines("开启所有技能，保罗万象，犹如神兵天助！只需1条（2元/条）。示例工作室客服：000-00000000",
							iApp.screenWidth - 35);
					skillBookNotice = new Menu(null, infoLines, 5, iApp.screenHeight - 170, infoLines.length, 1, iApp.screenWidth - 18);
					dialog.title = "购买技能秘籍";
					dialog.reset();
					dialog.focus();
					screenState = 41;
					return;
				}
				if (player.mp < animation.manaCost) {
					showChoices("法力不足！", 400, (byte) 1);
					pendingSkill = -1;
					mainMenu.focus();
					screenState = 19;
					return;
				}
				// The pending skill is cleared and the main menu is refocused before the cast
				// starts, whether or not mana suffices.
				pendingSkill = -1;
				mainMenu.focus();
				screenState = 19;
				beginSkillCast();
				triggerEvent(58);
				return;
			}
			break;
		case 33:
			equipListMenu.handleKey(key);
			if (key != -7 && key != 21)
				break;
			screenState = 11;
			return;
		case 34:
			buyEquipMenu.handleKey(key);
			buyEquipMenu.title = captionTexts[buyEquipMenu.getSelected()];
			if (key == -7 || key == 21) {
				equipListMenu.focus();
				screenState = 33;
				buyEquipMenu = null;
			}
			if (isActionKey(key)) {
				pendingAction = 34;
				int index = buyEquipMenu.getSelected();
				if (player.money < equipPrices[index]) {
					String[] infoLines = wrapTextLines("对不起你的银两不足不能购买！获得5000两游戏币，只需1条（2元/条）。示例工作室客服：000-00000000",
							iApp.screenWidth - 35);
					coinPanel = new Menu(null, infoLines, 5, iApp.screenHeight - 170, infoLines.length, 1, iApp.screenWidth - 18);
					dialog.title = "购买5000游戏币";
				} else {
					dialog.title = "购买装备";
				}
				dialog.reset();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 35:
			loadPanel.handleKey(key);
			if (key == -7 || key == 21) {
				screenState = 33;
				loadPanel = null;
				equipListMenu.focus();
			}
			if (isActionKey(key) && equipCount > 0) {
				dialog.title = "卖出装备";
				dialog.reset();
				dialog.focus();
				screenState = 23;
				return;
			}
			break;
		case 38:
			if (key == -7) {
				// Resuming from pause restarts the music only when soundOn is 1. Any playback
				// error is swallowed so the resume still happens.
				try {
					if (soundOn == 1) {
						midiPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
						midiPlayer.player.start();
					}
				} catch (Exception localException) {
				}
				// Held-key flags and hideCount are cleared so no movement carries over from before
				// the pause, and the state saved in mode is restored.
				isMenuOpen = false;
				hasSkill = false;
				downPressed = false;
				hasWeapon = false;
				fireHeld = false;
				hideCount = 0;
				screenState = mode;
				return;
			}
			break;
		case 39:
			buyScrollMenu.handleKey(key);
			buyScrollMenu.title = itemNames[buyScrollMenu.getSelected()];
			if (key == -7) {
				screenState = 11;
				return;
			}
			break;
		case 40:
			// Each entry fills cmdTable[i].length rows and cmdIndexB is the first row of the
			// selected entry. Moving up pulls scrollOffset2 back so that row stays visible.
			if (key == -1) {
				if (cmdPanel.getSelected() - 1 >= 0) {
					cmdIndexB -= cmdTable[cmdPanel.getSelected() - 1].length;
					cmdPanel.selected--;
				}
				if (this.scrollOffset2 > this.cmdIndexB) {
					this.scrollOffset2 = this.cmdIndexB;
				}
			}
			if (key == -2 && cmdPanel.getSelected() + 1 < cmdPanel.items.length) {
				cmdIndexB += cmdTable[cmdPanel.getSelected()].length;
				cmdPanel.selected++;
				// Example: entries of 3 and 4 rows with 5 visible rows. Moving down from entry 0
				// makes cmdIndexB 3; 0 + 5 <= 3 + 4, so scrollOffset2 becomes 7 - 5 = 2 and the
				// whole entry shows.
				if (scrollOffset2 + cmdPanel.rows <= cmdIndexB + cmdTable[cmdPanel.getSelected()].length) {
					scrollOffset2 = this.cmdIndexB + cmdTable[cmdPanel.getSelected()].length - cmdPanel.rows;
				}
			}
			if (key == -7) {
				cmdPanel = null;
				attackPanel.focus();
				System.gc();
				screenState = this.cmdFlag;
			}
			repaint();
			return;
		case 99:
			if (key == -5)
				closeTimer = 199;
			refreshToggleOption();
			return;
		case 101:
			switch (key) {
			case -6:
			case -5:
			case KEY_NUM5:
				// Title input is ignored until effectA reports a nonzero status. While isLocked is
				// set, it also waits until effectB reaches its last frame.
				if (effectA.getStatus() != 0)
					if (!isLocked || effectB.getCurrentIndex() >= effectB.getCount() - 1)
						switch (menuState) {
						case 0:
							hasSave = false;
							for (int i = 0; i < extraStrings.length; i++)
								extraStrings[i] = "";
							enterGameWorld();
							break;
						case 1: {
							RecordStore2 rs = new RecordStore2();
							rs.open("S1");
							// A continue loads a save only when record store "S1" holds at least
							// one record; otherwise it starts like a new game.
							hasSave = rs.size() > 0;
							rs.close();
							enterGameWorld();
							break;
						}
						case 2:
							screenState = 103;
							break;
						case 3: {
							String[] wrapped = wrapTextLines(introText[chapterIndex], iApp.screenWidth - 80);
							currentPage = new Menu(null, wrapped, 5, 5, 8, 1, iApp.screenWidth - 18);
							currentPage.enabled = false;
							currentPage.showFrame = false;
							currentPage.autoScroll = true;
							screenState = 102;
							repaint();
							serviceRepaints();
							break;
						}
						case 4:
							iApp.quit();
							break;
						default:
							break;
						}
				break;
			case -4:
			case -2:
			case KEY_NUM6:
			case KEY_NUM8:
				if (effectA.getStatus() != 0) {
					// menuState wraps within 0..4 in both directions, and effectB is kept on the
					// same index.
					menuState = (byte) (menuState < 4 ? menuState + 1 : 0);
					if (effectB != null && menuState < 5)
						effectB.select(menuState);
				}
				break;
			case -3:
			case -1:
			case KEY_NUM2:
			case KEY_NUM4:
				if (effectA.getStatus() != 0) {
					menuState = (byte) (menuState > 0 ? menuState - 1 : 4);
					if (effectB != null && menuState > -1)
						effectB.select(menuState);
				}
				break;
			default:
				break;
			}
			return;
		case 102:
			currentPage.handleKey(key);
			if (isActionKey(key) || key == -7)
				screenState = 101;
			repaint();
			break;
		case 103:
			// The left soft key turns sound on and the right turns it off; both return to the
			// title menu.
			if (key == -6) {
				setSoundEnabled(true);
				screenState = 101;
			}
			if (key == -7) {
				setSoundEnabled(false);
				screenState = 101;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releasing any key clears all held flags at once, even while other keys are still down.
	 */
	public final void keyReleased(int key) {
		isMenuOpen = false;
		hasSkill = false;
		downPressed = false;
		hasWeapon = false;
		fireHeld = false;
	}

	/**
	 * 创建武功界面菜单项列表
	 */
	private Menu buildSkillMenu(int selectedSlot) {
		// One entry per learned skill, named from the SpellData that itemCounts2 points to in
		// mapFileNames.
		String[] items = new String[this.itemTypeCount];
		String[] equipName = new String[1];
		for (int loopIdx = 0; loopIdx < this.itemTypeCount; ++loopIdx) {
			animation = new SpellData(
					mapFileNames[itemCounts2[loopIdx]]);
			items[loopIdx] = animation.name;
			if (loopIdx == 0)
				equipName[0] = animation.message;
		}
		byte displaySize;
		// The list shows at most 5 rows; longer lists scroll.
		if ((displaySize = this.itemTypeCount) > 5)
			displaySize = 5;
		Menu resultMenu;
		// Slot 0 gets a title: the first skill's message, or a placeholder when no skill is
		// learned. Any other slot is untitled and always has 5 rows.
		if (selectedSlot == 0) {
			String headerTitle = "没有任何武术";
			if (this.itemTypeCount > 0) {
				headerTitle = equipName[0];
			}
			resultMenu = new Menu(headerTitle, items, 5, 30, displaySize, 1, iApp.screenWidth - 18);
		} else {
			resultMenu = new Menu(null, items, 5, 30, 5, 1, iApp.screenWidth - 18);
		}
		return resultMenu;
	}

	/**
	 * 创建装备界面菜单
	 */
	private Menu buildEquipMenu() {
		// Labels come from equipIndices in the order they are held. The title shows the first
		// item's caption, or a placeholder when equipCount is 0.
		String[] optionLabels = new String[this.equipCount];
		for (int loopIdx = 0; loopIdx < this.equipCount; ++loopIdx)
			optionLabels[loopIdx] = equipNames[GameCanvas.equipIndices[loopIdx]];
		byte displaySize;
		if ((displaySize = this.equipCount) > 5)
			displaySize = 5;
		String headerTitle = "没有任何装备";
		if (this.equipCount > 0)
			headerTitle = captionTexts[GameCanvas.equipIndices[0]];
		return new Menu(headerTitle, optionLabels, 5, 40, displaySize, 1,
				iApp.screenWidth - 20);
	}
}
