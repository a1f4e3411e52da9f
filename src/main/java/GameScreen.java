/*
 * Runs the whole game on one full-screen canvas, with screenState choosing between title, main
 * menu, help, stage loading, error, field and battle. The thread the constructor starts plays the
 * intro and starts the music. It then loops, taking the latest key recorded by the key callbacks
 * and routing it through dispatchKey to the field, battle or menu handlers. Handlers play
 * animations inline through renderAndWait, so a step, script or battle turn completes within one
 * dispatch. Shared static state, above all the stats array in blocks of ten per combatant, is
 * changed by the handlers and read by paint, and saveGame and loadGame keep progress in record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements ColorPalette, Runnable {
    private static final boolean debugEnabled = false;
    /**
     * Number of wide characters that fit in 146 pixels of the small font, set once by the
     * constructor; handleFieldKey treats twice this many characters as one dialog page.
     */
    public static byte charUnit;
    // Help page tab titles
    private static String[] menuTitles = { "简介", "操作", "关于" };
    /**
     * One text per help tab, in the order of menuTitles; each is wrapped by wrapText at 155
     * pixels, with newline characters forcing line breaks.
     */
    private static String[] helpTexts = {
            "相传上古神器三生石可以穿越时空，但其下落已然成谜。一次意外令林俊杰回到古代，经历了一场三生缘。",
            "方向键和2/4/6/8键:\n    控制主角移动方向以及菜单的滚动。\n左软键:\n    确认键。游戏中在主角自由行动时，弹出游戏系统菜单。\n右软键:\n    返回键。游戏里在主角自由行动时，弹出游戏剧情菜单。\n拨号键和5键:\n    确认键。游戏中在主角自由行动时，触发对话剧情。",
            "示例游戏公司\nwww.game.example\n客服电话及邮箱:\n010-00000000\nservice@game.example" };
    /**
     * Wrapped lines of the help tab on screen; set when the help screen opens or its tab changes,
     * and set to null on leaving it.
     */
    private String[] textLines;
    /**
     * Error text wrapped once by the constructor and reused each time the error screen is painted.
     */
    private String[] errorLines;
    /**
     * Holds the splash image on the title screen and the main-menu background afterwards; starting
     * or continuing a game sets it to null.
     */
    private Image titleImage;
    /**
     * Cursor image drawn beside the chosen main-menu row at y = 97 + 23 * titleCursor.
     */
    private Image menuImage;
    /**
     * Maps of the current stage, rebuilt by loadStage from the stage stream; its length equals
     * mapCount.
     */
    private static GameMap[] maps;
    /**
     * Index into maps of the map being walked and drawn; changed by script step 3 and by loadGame.
     */
    private static byte activeMap;
    /**
     * Sprite sheet read by run before the main loop; its frame numbers supply icons, the party's
     * battle sprites and the loading animation.
     */
    static SpriteSheet uiSprites;
    /**
     * Enemy sprites of the current stage, drawn at the frame given by enemyFrame.
     */
    private static SpriteSheet battleSprites;
    /**
     * Hero tile position on the active map; as bytes these hold only -128 to 127.
     */
    byte heroX;
    byte heroY;
    /**
     * canRunScript fires no group unless these equal heroX and heroY; each movement path copies
     * the new position here after its step.
     */
    static byte lastHeroX;
    static byte lastHeroY;
    /**
     * Even values 0, 2, 4 and 6 are standing poses facing left, up, right and down; the odd value
     * just above each is the walking frame shown for one delay before the pose settles.
     */
    static byte heroFacing;
    private static byte mapCount;
    /**
     * Tile in front of the hero when the confirm key was pressed, matched by script condition type
     * 3; -1 means none, and starting a script group or a stage resets it.
     */
    private static byte markX;
    private static byte markY;
    /**
     * Enemy id of the last battle whose result screen was confirmed, matched by condition type 5;
     * reset to -1 in the same places as the mark.
     */
    private static byte lastBattleId;
    /**
     * Quest title shown in mode 8, set by script step 19 and saved as its own UTF record.
     */
    private static String questName;
    /**
     * This class only ever writes -1 to these: loadStage resets all three, and startBattle and
     * script steps 10 and 11 reset cachedMapId.
     */
    static byte cachedViewX;
    static byte cachedViewY;
    static byte cachedMapId;
    /**
     * True right after a stage load or map switch; condition type 1 passes only then, and
     * dispatchKey handles the no-key sentinel while it is true, so entry scripts run without a key
     * press.
     */
    private static boolean firstStep;
    private static final int MODE_FIELD = 0;
    private static final int MODE_MENU = 1;
    private static final int MODE_STATUS = 2;
    private static final int MODE_ITEM = 3;
    private static final int MODE_SKILL = 4;
    private static final int MODE_QUEST = 5;
    private static final int MODE_SHOP = 6;
    private static final int MODE_SAVE = 7;
    private static final int MODE_TALK = 8;
    private static final int MODE_BATTLE = 9;
    private static final int MODE_END = 10;
    private static final int MODE_ESCAPE = 11;
    /**
     * Field sub-mode read by handleFieldKey and paintField: 0 walking or script, 1 system menu, 2
     * game menu, 3 status, 4 item tabs, 5 use or equip, 6 skills, 7 heal target, 8 quest, 9 shop,
     * 10 item description, 11 equipment.
     */
    private static byte mode;
    /**
     * Index of the script group being run, or -1 when the hero moves freely; while it is set, keys
     * only advance the paused step.
     */
    byte activeScript;
    /**
     * Position within groupFlags[activeScript]; runScript advances it after each finished step.
     */
    static byte scriptStep;
    /**
     * resetState sets 1; every partner feature in the menus and in battle checks for exactly 2.
     */
    private static byte partySize;
    /**
     * Shared small cursor: the dialog page in mode 0 and the chosen character, 0 hero or 1
     * partner, in mode 5; runScript zeroes it at every step.
     */
    static byte subIndex;
    // Blocks of 10 (hero at 0, partner at 10, enemy at 20): level, max HP, HP, max MP, MP,
    // attack, defence, magic attack, magic defence, agility; 30 and 31 hold experience
    private static short[] stats = new short[32];
    /**
     * Steps since the last encounter; loadStage starts it at -1 and encounters or map changes set
     * it to -5, so some steps always pass before a random battle can start.
     */
    private static byte encounterSteps = 0;
    private static final byte SPEED_STEP = 5;
    private static final byte SPEED_MAX = 6;
    // Starting values for stats[0..19]
    private static byte[] baseStats = { 1, 30, 30, 20, 20, 25, 20, 15, 10, 25, 3, 42, 42, 42, 42, 42, 37, 55, 50, 25 };
    /**
     * Shared cursor: the row in modes 1 and 2, the character in modes 3, 6 and 11, and the shop
     * category in mode 9; in mode 1 the values -1 and -2 make paintField show the saving and saved
     * notices.
     */
    private static byte menuCursor;
    /**
     * Row cursor for the item, skill and shop lists, and the first shown line of the help page.
     */
    private static byte itemCursor;
    /**
     * Stage being played; saveGame stores it unchanged for a mid-stage save, or plus 101 at a
     * stage change.
     */
    private static byte stageIndex;
    static byte tickCounter = 0;
    /**
     * Item or skill id under the cursor in modes 4 to 7.
     */
    private static byte selectedId;
    /**
     * Healing target in mode 7: 0 hero, 1 partner.
     */
    private static byte statTarget;
    /**
     * Set to 1 while the autosave before a stage change runs, so paintField shows the autosave
     * notice over the map.
     */
    private static byte loadingPhase;
    /**
     * 1 when the description popup of mode 10 was opened from the shop, 0 when opened from the
     * battle item list; closing the popup returns to the matching screen.
     */
    private static byte actionKind;
    private static byte actionItemId;
    /**
     * Main menu row: 0 new game, 1 continue, 2 help, 3 exit; dispatchKey steps over row 1 when no
     * save store exists.
     */
    private static byte titleCursor;
    /**
     * Fade state: 0 is off, and 1 to 4 is the stripe width that drawFadeLines paints over the
     * screen.
     */
    private static byte transitionFrame = 0;
    /**
     * Script flags; 0 to 9 last across stages, since only resetState and loadGame set them, while
     * loadStage clears 10 and up.
     */
    private static boolean[] flags = new boolean[64];
    /**
     * Owned count per item id; the buy, drop and script paths keep it at or below 99, and index 0,
     * the empty item, also counts emptied equipment slots.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Equipped item ids, weapon, body and accessory for the hero at 0 to 2 and for the partner at
     * 3 to 5; 0 is an empty slot.
     */
    private static byte[] equipment = new byte[6];
    static boolean initialized = true;
    /**
     * Coins; selling and battle rewards clamp it to 9999, which saveGame stores as two base-100
     * bytes.
     */
    private static short money;
    /**
     * Item ids of the list on screen, rebuilt by listItems; the confirm handlers check it for
     * length 0 before indexing.
     */
    private static byte[] itemList;
    /**
     * 1 when a skill id is learned; ids 1 to 6 form the hero's list and 7 to 13 the partner's, as
     * buildSkillList and paintBattle read them.
     */
    private static byte[] unlockFlags = new byte[14];
    /**
     * levelUpCharacter scales each gain by fibTable[L - 1] / fibTable[L] for the new level L,
     * which is one half at level 2, two thirds at level 3 and close to 0.62 above that; L never
     * passes 20.
     */
    private static final short[] fibTable = { 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711 };
    /**
     * Inclusive id ranges per category: weapons 1 to 8, body wear 9 to 14, accessories 15 to 19
     * and herbs 20 to 29, plus 1 to 30 for selling; the inventory passes the end as it is, while
     * the shop list passes end minus one.
     */
    private byte[] categoryStart = { 1, 9, 15, 20, 1 };
    private byte[] categoryEnd = { 8, 14, 19, 29, 30 };
    /**
     * Shop headings indexed by the category in menuCursor; index 4 is selling.
     */
    private String[] shopCategories = { "购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品" };
    /**
     * Indexed by item id; id 0 is the placeholder shown for an empty slot.
     */
    private static String[] itemNames = { "无", "生铁剑", "青铜剑", "飞虹剑", "龙泉剑", "骏剑", "玄铁剑", "工布剑", "湛卢剑", "布衣", "棉布袍", "锁子甲", "战神袍", "金缕衣", "白狐披风", "草环结", "清神环", "护心镜", "神风符", "神龙佩", "地稔根", "万灵散", "人参", "鹿茸", "雨皇花", "将士酒", "熊胆", "天山雪莲", "人参王", "百年灵芝" };
    /**
     * Buy price per item id; selling pays half, rounded down.
     */
    private static short[] itemPrices = { 0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600 };
    // Packed item bits: 26-31 attack, 21-25 defence, 20 magic attack, 16-19 magic defence,
    // 12-15 agility, 6-11 HP restore, 0-5 MP restore
    private static int[] itemBits = {
        0, // 0
        134217728, // 1
        335544320, // 2
        671088640, // 3
        1006632960, // 4
        1677721600, // 5
        2013270016, // 6
        1342197760, // 7
        -1140850688, // 8
        6291456, // 9
        14680064, // 10
        27262976, // 11
        46137344, // 12
        63242240, // 13
        53452800, // 14
        4206592, // 15
        40960, // 16
        19267584, // 17
        1097728, // 18
        1765376, // 19
        640, // 20
        1280, // 21
        3200, // 22
        4032, // 23
        10, // 24
        20, // 25
        40, // 26
        63, // 27
        1950, // 28
        4095 // 29
    };
    /**
     * Description per item id, wrapped at panelWidth - 8 pixels in modes 5 and 10.
     */
    private static String[] itemDescs = { "", "生铁所铸之剑，一般为打铁学徒练习所铸。攻击力+2",
            "青铜打造，已可称之为剑，但硬度一般。攻击力+5", "剑身轻盈却有一定杀伤力，一般为女性配剑。攻击力+10",
            "舞此剑时有高山流水之声，对武林人士来说已是上品。攻击力+15",
            "将领战场上所用之剑，硬度和攻击力不同一般。攻击力+25",
            "古代侠士所用之剑，江湖中难得一见。攻击力+30，敏捷-3",
            "上古所铸之神器，武林人士以得此剑为荣。攻击力+20，敏捷+5",
            "传说中的十二神兵之首。攻击力+47",
            "一般麻布所制，实用和美观性都一般。防御力+3",
            "相比其防御效果，防寒效果更佳。防御力+7",
            "将士出征时所穿之护甲，防御效果甚佳。防御力+13",
            "古代一将领的战袍，此将领穿此甲一生未尝一败。防御力+22",
            "皇室所传之防身宝甲，一般人见都难得一见。防御力+30，魔防+5",
            "用白狐皮所做之披风人间难得一见。防御力+25，魔防+15， 敏捷+10",
            "大众化的饰品，价格便宜。敏捷+3，防御力+2", "由得道高僧所制的耳环，带上之后神清气爽。敏捷+10",
            "武林人士所钟爱的防具，虽不显眼但却很实用。防御力+9，魔防+6", "传说带上此符可健步如飞。敏捷+12，魔攻+6",
            "宫廷名匠所制，皇室宝物之一。具有神力。敏捷+15，魔攻+10，魔防+10",
            "采地之灵气形成的根，有一定疗伤效果。单人生命值+10", "名医所制疗伤药，效果甚佳。单人生命+20",
            "众人皆知之补血上品。单人生命+50", "补血圣药，一般皇室才可使用。单人生命全满",
            "集雨而成的鲜花，有宁神回气的作用。单人法力值+10", "将士出征前所饮之酒，传说喝过后所向披靡。单人法力值+20",
            "武林人士回气圣品，但能敌过熊的人寥寥无几。单人法力值+40",
            "生于高山之上，非常人所能取得之回气仙药。单人法力值全满", "难得一见之滋补良药。单人生命值+30，法力值+30",
            "百年一得之回复圣药。单人生命值全满，法力值全满" };
    /**
     * Sweep angle in degrees of the loading arc; loadStage raises it in steps up to 360, a full
     * circle.
     */
    private int loadProgress;
    /**
     * Toggled by the loading thread every 500 ms and by each draw of the chosen battle icon, to
     * alternate two frames.
     */
    private boolean blinkState;
    /**
     * When false, paint redraws only the battle status bar; each dispatched key and showNotify set
     * it back to true.
     */
    private boolean redrawNeeded = true;
    /**
     * Each entry packs an x coordinate in the upper 16 bits and y in the lower 16 for the attack,
     * magic, item and escape icons, in the order of battleMenuLabels.
     */
    private int[] iconPositions = { 3276953, 3276977, 1704102, 4849830 };
    private String[] battleMenuLabels = { "攻击", "法术", "物品", "逃跑" };
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * All line spacing is derived from it, so list row counts change with the device font.
     */
    public static int fontHeight = font.getHeight();
    /**
     * The 150 by 150 panels are centred in a 176 by 208 area by offsets of (176 - panelWidth) >> 1
     * and (208 - panelHeight) >> 1, which are 13 and 29 pixels.
     */
    public static int panelWidth = 150;
    public static int panelHeight = 150;
    /**
     * Persisted as the first byte of record 1 in the "sound" store; a missing or unreadable store
     * counts as on.
     */
    public static boolean musicOn;
    public static Player bgmPlayer;
    public static Image bufferA;
    public static Image bufferB;
    /**
     * The first run call sets it; threads started later by loadStage see it true and only animate
     * the loading screen.
     */
    private boolean threadStarted;
    /**
     * Set by the main menu's exit row; ends the main loop in run.
     */
    private boolean exitRequested;
    public static GameScreen instance;
    /**
     * Battle background; from stage 2 on, updateMapVisibility fetches it from
     * SpriteSheet.sheetCache by the map id.
     */
    public Image mapImage;
    /**
     * Skill ids shown in mode 6, rebuilt by buildSkillList.
     */
    private byte[] skillList;
    /**
     * Indexed by skill id; the name is shown above the battle field while that skill is animated.
     */
    private static String[] skillNames = { "", "流云步", "天云纵", "苍龙呤", "火龙爪", "风卷残云", "水月突", "玄武哮", "土龙现世", "雷公轰", "清风咒", "还气诀", "三花聚顶", "五气朝元", "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军", "三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃", "三昧真火", "土灵爪", "狂浪袭", "魔焰气" };
    /**
     * Multiplier of the caster's magic attack in the spell formulas of applyAction; ids 1 to 3
     * instead scale physical damage there.
     */
    private static final byte[] skillMultiplier = { 0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3 };
    /**
     * MP cost per skill id; id 0, the plain attack, costs nothing, and item actions skip the
     * charge.
     */
    private static final byte[] skillCost = { 0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100 };
    /**
     * Per enemy id, the skill the enemy casts on about half its turns; 0 makes that turn a plain
     * attack as well.
     */
    private static final byte[] enemySkill = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Enemy level, max HP, max MP and attack, one byte each
    private static final int[] packedAttrs = { 0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844 };
    // Enemy defence, magic attack, magic defence and agility, one byte each
    private static final int[] packedDefs = { 0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760 };
    /**
     * Experience per enemy id, given to the hero and also to the partner when present.
     */
    private static final short[] expReward = { 0, 5, 8, 12, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100, 222, 111, 365, 150, 666, 47, 88, 100, 120, 1000 };
    /**
     * endBattle pays goldReward / 320 coins and uses goldReward % 32 as the dropped item id; for
     * 660 that is 2 coins and item 20.
     */
    private static final short[] goldReward = { 0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013 };
    /**
     * Index L is the experience needed to reach level L; checkLevelUps compares against the entry
     * for the current level plus one.
     */
    private static final short[] levelExpTable = { 0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000 };
    private static byte enemyId;
    /**
     * Highest party slot in battle: 0 alone, 1 with the partner.
     */
    private static byte partySizeMax;
    /**
     * Frame in battleSprites for the enemy; paintBattle adds the enemy's hitFlags value while it
     * acts.
     */
    private static byte enemyFrame;
    static boolean bossFlag;
    /**
     * Battle step: 0 command choice, 1 skill list, 2 item list, 3 target choice, 4 result screen,
     * and -1 while an action animates.
     */
    private static byte battleMenuState;
    /**
     * Command row 0 attack, 1 magic, 2 item, 3 escape; UP, DOWN, LEFT and RIGHT each select one
     * row directly.
     */
    private static byte battleMenuRow;
    /**
     * Action being animated, whose name appears at the top while it is positive; item actions
     * store a negative id, which hides the name.
     */
    private static byte skillUsedId;
    /**
     * Which floating number paintBattle shows: target * 3 plus 0 for damage, 1 for HP gain or 2
     * for MP gain, or -1 for none; the remainder by 3 also picks the colour.
     */
    private static byte damageSlot;
    /**
     * Where paintBattle draws the target cursor: 0 hero, 1 partner, any other value the enemy.
     */
    private static byte targetSlot;
    /**
     * Set by paintBattle from the row under battleCursor, as a skill id or a negated item id, so
     * handleBattleKey acts on what the last paint showed.
     */
    private static byte menuSelectedId;
    /**
     * Whose turn it is: 0 hero, 1 partner, 2 enemy.
     */
    private static byte battlerIndex;
    /**
     * 0 victory, 1 defeat, 2 escape.
     */
    private static byte battleResult;
    /**
     * 1 shifts the enemy sprite 48 pixels right and 18 up; any other value leaves it in place.
     */
    private static byte enemyAnimDir;
    /**
     * Row in the battle skill or item list; the handler may push it out of range, and paintBattle
     * clamps it back.
     */
    private static byte battleCursor;
    /**
     * Holds the target of the action being animated; paintBattle shows that party member's status
     * while it is below 2.
     */
    private static byte attackerSlot;
    /**
     * UI sprite drawn at 30, 30 while a spell charges, or 0 for none.
     */
    private static byte effectIconId;
    /**
     * Per battle slot, a sprite frame offset while acting: 1 physical, 2 spell, 0 otherwise.
     */
    private static byte[] hitFlags = { 0, 0, 0 };
    private static short lastDamage;
    private static String[] resultLines;
    private static byte resultLineCount;
    /**
     * Indexed by damageSlot % 3: damage, HP gain, MP gain.
     */
    private static final int[] damageColors = { 13369344, 52224, 204 };
    private static final short heroSpriteX = 87;
    private static final short heroSpriteY = 83;
    private static final short enemySpriteX = 135;
    private static final short enemySpriteY = 65;
    private static final short buffSpriteX = 30;
    private static final short buffSpriteY = 30;
    /**
     * Latest key code from the key callbacks, or the sentinel -1000 for none; a later press
     * overwrites one not yet handled.
     */
    private static int pendingKey = -1000;
    /**
     * When true, dispatchKey clears pendingKey after handling it, so the key acts once; held
     * movement keys on the field keep it false and so repeat.
     */
    private static boolean keyUp;
    private static byte screenState;
    /**
     * Counts the 100 ms ticks of the intro in run.
     */
    private static byte introTicks;
    private static Random random = new Random();
    /** Screen state constants. */
    private static final byte SCREEN_TITLE = 12;
    /** Screen state constants. */
    private static final byte SCREEN_MAIN_MENU = 11;
    /** Screen state constants. */
    private static final byte SCREEN_HELP = 13;
    /** Screen state constants. */
    private static final byte SCREEN_LOADING = 14;
    /** Screen state constants. */
    private static final byte SCREEN_ERROR = 15;
    /** Screen state: world/field mode. */
    private static final byte SCREEN_FIELD = 1;
    /** Screen state: battle mode. */
    private static final byte SCREEN_BATTLE = 2;
    private static final int FRAME_DELAY_SHORT = 200;
    private static final int FRAME_DELAY_LONG = 500;

    /**
     * Sets full-screen mode, creates two 240 by 320 images, measures the wide character, loads the
     * first splash image and the saved music setting, then starts the game thread; the music
     * player itself is created later in run.
     */
    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        bufferA = Image.createImage(240, 320);
        bufferB = Image.createImage(240, 320);
        // Guards the division; a glyph 12 pixels wide gives 146 / 12 = 12 characters.
        if (font.charWidth('中') != 0) {
            charUnit = (byte) (146 / font.charWidth('中'));
        } else {
            charUnit = 12;
        }
        this.screenState = SCREEN_TITLE;
        this.errorLines = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试", 152, font, '\n');
        this.titleImage = loadImage("/l0.png");
        try {
            RecordStore soundStore = RecordStore.openRecordStore("sound", false);
            // Only the first byte of record 1 is read; any record store error leaves music on.
            musicOn = soundStore.getRecord(1)[0] == 1;
            soundStore.closeRecordStore();
        } catch (RecordStoreException e) {
            musicOn = true;
        }
        new Thread(this).start();
    }

    /**
     * New-game values. Only flags 0 to 9 are cleared here; loadStage clears flags 10 and up on
     * every stage. Skills 1, 7 and 10 start unlocked, which gives both lists in buildSkillList
     * an entry.
     */
    private void resetState() {
        partySize = 1;
        for (int i = unlockFlags.length - 1; i >= 0; i--) {
            unlockFlags[i] = 0;
        }
        unlockFlags[1] = 1;
        unlockFlags[7] = 1;
        unlockFlags[10] = 1;
        for (int i = 9; i >= 0; i--) {
            flags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; i--) {
            itemCounts[i] = 0;
        }
        for (int i = equipment.length - 1; i >= 0; i--) {
            equipment[i] = 0;
        }
        // A new game starts with 150 coins.
        money = 150;
        for (int i = 19; i >= 0; i--) {
            stats[i] = (short) baseStats[i];
        }
        // 62 is levelExpTable[3], matching the partner's starting level 3 in baseStats.
        stats[30] = 0;
        stats[31] = 62;
    }

    /**
     * Loads the UI sheet from the jar; an IOException is ignored and leaves uiSprites as it was.
     */
    private void loadManSprites() {
        try {
            uiSprites = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 240, 320);
        } catch (IOException e) {
        }
    }

    /**
     * Loads the maps and optional tile image for the given stage.
     *
     * @param stageNumber stage index (negative for network-loaded stages)
     * @throws IOException if resources fail to load
     */
    private void loadStage(byte stageNumber) throws IOException {
        stageIndex = stageNumber;
        GameMap.tileRenderer = null;
        // The loading screen is set and painted before the helper thread starts, so that thread's
        // loop sees SCREEN_LOADING and keeps repainting until the stage is ready.
        this.screenState = SCREEN_LOADING;
        loadProgress = 0;
        repaint();
        serviceRepaints();
        new Thread(this).start();
        loadingPhase = 0;
        InputStream mapSprites;
        // Negative stage numbers come over HTTP and the others from the jar; the file name carries
        // the number with its sign.
        if (stageNumber < 0) {
            mapSprites = openRemoteStream("m" + stageNumber + ".png");
        } else {
            mapSprites = getClass().getResourceAsStream("/m" + stageNumber + ".png");
        }
        loadProgress = 40;
        // Stage stream layout: two skipped bytes, a one-byte map count, the data each GameMap.load
        // reads in order, then the hero's start x and y.
        mapSprites.skip(2L);
        mapCount = (byte) mapSprites.read();
        loadProgress = 50;
        markX = -1;
        markY = -1;
        lastBattleId = -1;
        questName = "未知任务";
        maps = new GameMap[mapCount];
        for (byte mapIndex = 0; mapIndex < mapCount; mapIndex++) {
            maps[mapIndex] = new GameMap();
            maps[mapIndex].load(mapSprites, mapIndex);
        }
        loadProgress = 110;
        lastHeroX = heroX = (byte) mapSprites.read();
        lastHeroY = heroY = (byte) mapSprites.read();
        // Stage 0 opens with the view fixed at 3, 3; other stages centre it on the start tile.
        if (stageNumber == 0) {
            maps[0].viewX = maps[0].viewY = 3;
        } else {
            maps[0].viewX = heroX;
            maps[0].viewY = heroY;
        }
        heroFacing = 0;
        mapSprites.close();
        mapSprites = null;
        loadProgress = 120;
        InputStream tileImage;
        if (stageNumber < 0) {
            tileImage = openRemoteStream("p" + stageNumber + ".png");
        } else {
            tileImage = getClass().getResourceAsStream("/p" + stageNumber + ".png");
        }
        loadProgress = 160;
        activeMap = 0;
        GameMap.tileRenderer = new SpriteSheet(0, tileImage, 240, 320);
        // Flags 0 to 9 are left alone here, so they carry over between stages.
        int flagCount = flags.length;
        for (int i = 10; i < flagCount; i++) {
            flags[i] = false;
        }
        tileImage.close();
        tileImage = null;
        loadProgress = 260;
        InputStream battleImage;
        if (stageNumber < 0) {
            battleImage = openRemoteStream("60b" + stageNumber + ".png");
        } else {
            battleImage = getClass().getResourceAsStream("/60b" + stageNumber + ".png");
        }
        loadProgress = 300;
        battleSprites = new SpriteSheet(1, battleImage, 240, 320);
        battleImage.close();
        battleImage = null;
        loadProgress = 360;
        // Only map 0 is prepared here; script step 3 and loadGame prepare the map they switch to.
        updateMapVisibility(0);
        // Leaving SCREEN_LOADING ends the helper thread's repaint loop.
        this.screenState = SCREEN_FIELD;
        menuCursor = 0;
        itemCursor = 0;
        mode = 0;
        activeScript = -1;
        scriptStep = -1;
        subIndex = -1;
        cachedViewX = -1;
        cachedViewY = -1;
        cachedMapId = -1;
        // -1 lets the first random battle come after two steps at the earliest; firstStep true
        // makes the main loop run entry scripts without a key.
        encounterSteps = -1;
        firstStep = true;
    }

    /**
     * Prepares tile graphics and cache for the selected map.
     *
     * @param mapIndex map index
     */
    private void updateMapVisibility(int mapIndex) {
        GameMap map = maps[mapIndex];
        int tileCount = GameMap.tileRenderer.countFrames();

        // Counts, per frame index, how many of this map's objects use that frame.
        byte[] tileCounts = new byte[tileCount];
        // Every frame index is dropped first, then only the tile groups present in the grid and
        // the object frames on this map are cut.
        for (byte i = 0; i < tileCounts.length; i++) {
            GameMap.tileRenderer.dropFrame(i);
        }

        boolean[] groupUsed = new boolean[8];
        for (byte col = 0; col < map.mapWidth; col++) {
            for (byte row = 0; row < map.mapHeight; row++) {
                // The low three bits of a grid cell select its tile group; groups 0 to 6 that
                // occur are cut below.
                groupUsed[map.tileGrid[col][row] & 7] = true;
            }
        }
        for (byte group = 0; group < 7; group++) {
            if (groupUsed[group]) {
                GameMap.tileRenderer.cutFrame(group);
            }
        }
        for (byte i = 0; i < map.objectCount; i++) {
            // Object frames at or above the sheet's frame count are skipped.
            if (map.objectSprite[i] < tileCounts.length) {
                tileCounts[map.objectSprite[i]]++;
            }
        }

        for (byte i = 0; i < tileCounts.length; i++) {
            if (tileCounts[i] > 0) {
                GameMap.tileRenderer.cutFrame(i);
            }
        }

        // Stages 0 and 1 keep whatever mapImage already holds.
        if (stageIndex >= 2) {
            mapImage = SpriteSheet.sheetCache.getImage(maps[mapIndex].mapId);
        }
    }

    /**
     * Handles field-mode input and side effects like encounters and scripts.
     *
     * @param key key code
     */
    private void handleFieldKey(int key) {
        switch (mode) {
            case 0: // Free movement or running script
                // With no script running, keys move the hero or open menus; otherwise they only
                // advance the paused script step handled below.
                if (activeScript < 0) {
                    boolean moved = false;
                    switch (key) {
                        // -7 opens the game menu of mode 2 and -6 the system menu of mode 1, each
                        // at its first row.
                        case -7:
                            mode = 2;
                            menuCursor = 0;
                            break;
                        case -6:
                            mode = 1;
                            menuCursor = 0;
                            break;
                        // Each direction tries one step, turns even when blocked, recentres the
                        // view, shows the walking frame for 200 ms and then the standing frame;
                        // only a real step counts toward encounters.
                        case UP:
                            if (maps[activeMap].isPassable(heroX, heroY - 1)) {
                                heroY--;
                                encounterSteps++;
                                moved = true;
                            }
                            heroFacing = 3;
                            maps[activeMap].viewX = heroX;
                            maps[activeMap].viewY = heroY;
                            renderAndWait(FRAME_DELAY_SHORT);
                            heroFacing = 2;
                            lastHeroY = heroY;
                            break;
                        case LEFT:
                            if (maps[activeMap].isPassable(heroX - 1, heroY)) {
                                heroX--;
                                encounterSteps++;
                                moved = true;
                            }
                            heroFacing = 1;
                            maps[activeMap].viewX = heroX;
                            maps[activeMap].viewY = heroY;
                            renderAndWait(FRAME_DELAY_SHORT);
                            heroFacing = 0;
                            lastHeroX = heroX;
                            break;
                        case RIGHT:
                            if (maps[activeMap].isPassable(heroX + 1, heroY)) {
                                heroX++;
                                encounterSteps++;
                                moved = true;
                            }
                            heroFacing = 5;
                            maps[activeMap].viewX = heroX;
                            maps[activeMap].viewY = heroY;
                            renderAndWait(FRAME_DELAY_SHORT);
                            heroFacing = 4;
                            lastHeroX = heroX;
                            break;
                        case DOWN:
                            if (maps[activeMap].isPassable(heroX, heroY + 1)) {
                                heroY++;
                                encounterSteps++;
                                moved = true;
                            }
                            heroFacing = 7;
                            maps[activeMap].viewX = heroX;
                            maps[activeMap].viewY = heroY;
                            renderAndWait(FRAME_DELAY_SHORT);
                            heroFacing = 6;
                            lastHeroY = heroY;
                            break;
                        case FIRE:
                            // Mark the tile the hero is facing
                            markX = (byte) (heroX + (heroFacing == 0 ? -1 : 0) + (heroFacing == 4 ? 1 : 0));
                            markY = (byte) (heroY + (heroFacing == 2 ? -1 : 0) + (heroFacing == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }
                    // Random encounter after enough steps
                    if (randomInt(6) < encounterSteps && moved) {
                        // Example: after an encounter sets -5, the sixth step makes the count 1
                        // and gives a 1 in 6 chance, and by the eleventh step the count is 6,
                        // which randomInt(6) never reaches, so a battle is certain.
                        encounterSteps = -5;
                        // A map with no enemy pairs never starts a random battle, but the counter
                        // is still reset.
                        if (maps[activeMap].pairCount > 0) {
                            int pick = randomInt(maps[activeMap].pairCount);
                            startBattle(maps[activeMap].pairKeys[pick], maps[activeMap].pairValues[pick]);
                            return;
                        }
                    }
                    // Both branches run the triggers; the first call after a load or map switch
                    // still sees firstStep true, so condition type 1 can pass once.
                    if (firstStep) {
                        triggerScripts();
                        firstStep = false;
                        break;
                    }
                    triggerScripts();
                    break;
                }
                // The paused step's type decides which keys resume it: 6 is dialog, and 7 and 8
                // also wait for a key; other types ignore keys.
                switch (maps[activeMap].npcType[maps[activeMap].groupFlags[this.activeScript][scriptStep]]) {
                    case 6: // Dialog
                        if (key != FIRE && key != -6 && key != DOWN) {
                            break;
                        }
                        byte textIndex = maps[activeMap].npcTextIndex[maps[activeMap].groupFlags[this.activeScript][scriptStep]];
                        String text = maps[activeMap].textData.substring(maps[activeMap].textStart[textIndex], maps[activeMap].textEnd[textIndex] + 1);
                        // The speaker label added for npcParam 1 or 2 counts toward the page total
                        // below.
                        if (maps[activeMap].npcParam[maps[activeMap].groupFlags[this.activeScript][scriptStep]] == 1) {
                            text = "林俊杰: " + text;
                        }
                        if (maps[activeMap].npcParam[maps[activeMap].groupFlags[this.activeScript][scriptStep]] == 2) {
                            text = "李梦: " + text;
                        }
                        // A page holds charUnit * 2 characters; with charUnit 12, a 50-character
                        // text gives (50 - 1) / 24 = 2, so three pages, and the key after the last
                        // page resumes the script.
                        byte lastPage = (byte) ((text.length() - 1) / (charUnit << 1));
                        if (subIndex < lastPage) {
                            subIndex++;
                        } else {
                            runScript(activeMap, true);
                        }
                        break;
                    case 7:
                        if (key != FIRE && key != -6 && key != DOWN) {
                            break;
                        }
                        runScript(activeMap, true);
                        break;
                    case 8:
                        if (key != FIRE && key != -6 && key != DOWN) {
                            break;
                        }
                        runScript(activeMap, true);
                        break;
                    default:
                        break;
                }
                break;
            case 1: // System menu
                switch (key) {
                    case -6:
                    case FIRE:
                        // Rows: 0 continue, 1 save, 2 music on or off, 3 back to the main menu
                        // without saving.
                        if (menuCursor == 0) {
                            mode = 0;
                        } else if (menuCursor == 1) {
                            // The negative cursor values drive the saving and saved notices;
                            // stageIndex is below 100, so this writes a full mid-stage save
                            // including the map record.
                            menuCursor = -1;
                            renderAndWait(100);
                            saveGame(stageIndex);
                            try {
                                // The sound store is deleted and rebuilt so its only record stays
                                // record 1, where the constructor and loadGame read it.
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException e) {
                            }
                            try {
                                RecordStore soundStore = RecordStore.openRecordStore("sound", true);
                                byte[] musicState = new byte[1];
                                musicState[0] = (byte) (musicOn ? 1 : 0);
                                soundStore.addRecord(musicState, 0, musicState.length);
                                soundStore.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                            menuCursor = -2;
                            renderAndWait(FRAME_DELAY_SHORT);
                            mode = 0;
                        } else if (menuCursor == 2) {
                            // Any exception from the player is ignored; the flag stays toggled
                            // either way.
                            musicOn = !musicOn;
                            try {
                                if (musicOn) {
                                    bgmPlayer.setMediaTime(0L);
                                    bgmPlayer.start();
                                } else {
                                    bgmPlayer.stop();
                                }
                            } catch (Exception e) {
                            }
                        } else if (menuCursor == 3) {
                            openMainMenu();
                        }
                        break;
                    case UP:
                        if (menuCursor > 0) {
                            menuCursor = (byte) (menuCursor - 1);
                        }
                        break;
                    case -7:
                        // -7 closes the menu only while the cursor is on a real row.
                        if (menuCursor >= 0) {
                            mode = 0;
                        }
                        break;
                    case DOWN:
                        if (menuCursor < 3) {
                            if (menuCursor >= 0) {
                                menuCursor = (byte) (menuCursor + 1);
                            }
                        }
                        break;
                }
                break;
            case 2: // Game menu
                switch (key) {
                    case -6:
                    case FIRE:
                        // The five entries lead to modes 3 (status), 4 (items, via openItemList),
                        // 11 (equipment), 6 (skills) and 8 (quest).
                        if (menuCursor == 0) {
                            mode = 3;
                            menuCursor = 0;
                        } else if (menuCursor == 3) {
                            mode = 6;
                            menuCursor = 0;
                            buildSkillList();
                        } else if (menuCursor == 1) {
                            openItemList(0);
                        } else if (menuCursor == 2) {
                            mode = 11;
                            menuCursor = 0;
                        } else if (menuCursor == 4) {
                            mode = 8;
                        }
                        break;
                    case UP:
                        if (menuCursor > 0) {
                            menuCursor--;
                        }
                        break;
                    case -7:
                        mode = 0;
                        break;
                    case DOWN:
                        if (menuCursor < 4) {
                            menuCursor++;
                        }
                        break;
                }
                break;
            case 3: // Character status
            case 11: // Equipment overview
                // Status and equipment views share handling: UP picks the hero, DOWN the partner
                // if present, and -7 returns to the game menu on the entry that opened the view.
                switch (key) {
                    case UP:
                        menuCursor = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            menuCursor = 1;
                        }
                        break;
                    case -7:
                        menuCursor = (mode == 3 ? (byte) 0 : (byte) 2);
                        mode = 2;
                        break;
                }
                break;
            case 4: // Item category list
                switch (key) {
                    case -6:
                    case FIRE:
                        // Confirm on an empty tab does nothing.
                        if (itemList.length > 0) {
                            mode = 5;
                            subIndex = 0;
                            selectedId = itemList[itemCursor];
                        }
                        break;
                    case UP:
                        if (itemCursor > 0) {
                            itemCursor--;
                        }
                        break;
                    case -7:
                        mode = 2;
                        menuCursor = 1;
                        break;
                    case DOWN:
                        if (itemCursor < itemList.length - 1) {
                            itemCursor++;
                        }
                        break;
                    default:
                        // Other keys go to TabMenu; when it reports a tab change, the list is
                        // rebuilt for that tab's id range.
                        if (TabMenu.moveSelection(key)) {
                            itemList = listItems(categoryStart[TabMenu.selectedIndex], categoryEnd[TabMenu.selectedIndex], false);
                        }
                        break;
                }
                break;
            case 5: // Use or equip one item
                switch (key) {
                    case -7:
                        mode = 4;
                        break;
                    case -6:
                    case FIRE:
                        // Tab 3 holds herbs, which restore HP and MP to the character in subIndex,
                        // capped at their maxima; an item whose six-bit restore field is all ones
                        // restores 300.
                        if (TabMenu.selectedIndex == 3) {
                            stats[2 + 10 * subIndex] += getItemStat(selectedId, 1);
                            stats[4 + 10 * subIndex] += getItemStat(selectedId, 3);
                            if (stats[2 + 10 * subIndex] > stats[1 + 10 * subIndex]) {
                                stats[2 + 10 * subIndex] = stats[1 + 10 * subIndex];
                            }
                            if (stats[4 + 10 * subIndex] > stats[3 + 10 * subIndex]) {
                                stats[4 + 10 * subIndex] = stats[3 + 10 * subIndex];
                            }
                        } else {
                            // Equipment goes to slot tab + 3 * character, so body wear for the
                            // partner is slot 4; the item it replaces goes back to the inventory.
                            byte slotIndex = (byte) (TabMenu.selectedIndex + 3 * subIndex);
                            itemCounts[equipment[slotIndex]]++;
                            equipment[slotIndex] = selectedId;
                        }
                        // Both branches use up one copy of the chosen item.
                        itemCounts[selectedId]--;
                        // When the last copy is used, openItemList rebuilds the same tab and
                        // returns to mode 4 with the cursor reset.
                        if (itemCounts[selectedId] == 0) {
                            openItemList(TabMenu.selectedIndex);
                        }
                        break;
                    case UP:
                        subIndex = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            subIndex = 1;
                        }
                        break;
                }
                break;
            case 6: // Skill list
                switch (key) {
                    case -7:
                        mode = 2;
                        menuCursor = 3;
                        break;
                    // UP and DOWN move through the list and keep selectedId in step with the
                    // cursor.
                    case UP:
                        if (itemCursor > 0) {
                            itemCursor--;
                            selectedId = skillList[itemCursor];
                        }
                        break;
                    // LEFT and RIGHT switch between the hero's and the partner's lists; RIGHT
                    // needs a partner in the party.
                    case LEFT:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            buildSkillList();
                        }
                        break;
                    case RIGHT:
                        if (partySize == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            buildSkillList();
                        }
                        break;
                    case DOWN:
                        if (itemCursor < skillList.length - 1) {
                            itemCursor++;
                            selectedId = skillList[itemCursor];
                        }
                        break;
                    case FIRE:
                        // Only healing skills can be used outside battle
                        if (selectedId >= 10 && selectedId <= 13 && skillCost[selectedId] <= stats[4 + menuCursor * 10]) {
                            // Reached only when the MP of the character whose list is shown covers
                            // the cost; the target cursor starts on the hero.
                            mode = 7;
                            statTarget = 0;
                        }
                        break;
                }
                break;
            case 7: // Healing skill target
                switch (key) {
                    case -7:
                        mode = 6;
                        break;
                    case UP:
                        statTarget = 0;
                        break;
                    case DOWN:
                        statTarget = 1;
                        break;
                    case FIRE: {
                        int healPercent = 0;
                        if (selectedId == 10) {
                            healPercent = 4;
                        }
                        if (selectedId == 11) {
                            healPercent = 16;
                        }
                        if (selectedId == 12) {
                            healPercent = 7;
                        }
                        if (selectedId == 13) {
                            healPercent = 12;
                        }
                        // healPercent is in twentieths: 4, 16, 7 and 12 give 20%, 80%, 35% and
                        // 60%. For example, max 200 with id 11 restores 160.
                        short newHeroHp = (short) (stats[2] + stats[1] * healPercent / 20);
                        short newPartnerHp = (short) (stats[12] + stats[11] * healPercent / 20);
                        if (newHeroHp > stats[1]) {
                            newHeroHp = stats[1];
                        }
                        if (newPartnerHp > stats[11]) {
                            newPartnerHp = stats[11];
                        }
                        // Ids 10 and 11 heal only the chosen member; 12 and 13 heal both and
                        // ignore statTarget.
                        if (selectedId <= 11) {
                            if (statTarget == 0) {
                                stats[2] = newHeroHp;
                            } else {
                                stats[12] = newPartnerHp;
                            }
                        } else {
                            stats[2] = newHeroHp;
                            stats[12] = newPartnerHp;
                        }
                        // Ids 10 to 13 appear only in the partner's list, so the cost comes from
                        // the partner's MP at stats[14].
                        stats[14] -= skillCost[selectedId];
                        mode = 6;
                        break;
                    }
                }
                break;
            case 8: // Quest
                switch (key) {
                    case -7:
                    case FIRE:
                        mode = 2;
                        menuCursor = 4;
                        break;
                }
                break;
            case 9: // Shop
                // menuCursor holds the shop category given by script step 14; category 4 sells and
                // the others buy.
                switch (key) {
                    case -6:
                    case FIRE:
                        if (itemList.length == 0) {
                            break;
                        }
                        selectedId = itemList[itemCursor];
                        if (menuCursor == 4) {
                            // Selling pays half price rounded down, so an item priced 35 sells for
                            // 17.
                            money = (short) (money + itemPrices[selectedId] / 2);
                            if (money > 9999) {
                                money = 9999;
                            }
                            itemCounts[selectedId]--;
                            // Keep the cursor inside the list once the last entry is sold out
                            if (itemCounts[selectedId] == 0 && itemCursor > 0 && itemCursor == itemList.length - 1) {
                                itemCursor--;
                            }
                        } else if (itemPrices[selectedId] <= money && itemCounts[selectedId] < 99) {
                            money = (short) (money - itemPrices[selectedId]);
                            itemCounts[selectedId]++;
                        }
                        break;
                    case UP:
                        if (itemCursor > 0) {
                            itemCursor--;
                        }
                        break;
                    case RIGHT:
                        if (itemList.length > 0) {
                            mode = 10;
                            actionKind = 1;
                            actionItemId = itemList[itemCursor];
                        }
                        break;
                    // Leaving the shop resumes the script that step 14 paused.
                    case -7:
                        mode = 0;
                        runScript(activeMap, true);
                        break;
                    case DOWN:
                        if (itemCursor < itemList.length - 1) {
                            itemCursor++;
                        }
                        break;
                }
                break;
            case 10: // Item description popup
                switch (key) {
                    case -6:
                    case -7:
                    case FIRE:
                        // From the shop the popup returns to mode 9; from battle it restores the
                        // battle screen, whose state was kept meanwhile.
                        if (actionKind == 1) {
                            mode = 9;
                            break;
                        }
                        screenState = SCREEN_BATTLE;
                        mode = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Counts the unlocked ids in the shown character's range to size the array, then fills it in
     * ascending order; the cursor and selectedId then point at the first entry.
     */
    private void buildSkillList() {
        byte count = 0;
        if (menuCursor == 0) {
            for (byte i = 1; i <= 6; i = (byte) (i + 1)) {
                if (unlockFlags[i] == 1) {
                    count = (byte) (count + 1);
                }
            }
            this.skillList = new byte[count];
            byte writeIndex = 0;
            for (byte i = 1; i <= 6; i = (byte) (i + 1)) {
                if (unlockFlags[i] == 1) {
                    this.skillList[writeIndex++] = i;
                }
            }
        } else {
            for (byte i = 7; i <= 13; i = (byte) (i + 1)) {
                if (unlockFlags[i] == 1) {
                    count = (byte) (count + 1);
                }
            }
            this.skillList = new byte[count];
            byte writeIndex = 0;
            for (byte i = 7; i <= 13; i = (byte) (i + 1)) {
                if (unlockFlags[i] == 1) {
                    this.skillList[writeIndex++] = i;
                }
            }
        }
        itemCursor = 0;
        selectedId = skillList[itemCursor];
    }

    /**
     * Enters the item view with TabMenu set up afresh, then forces the given tab and builds its
     * list from the inclusive id range.
     */
    private void openItemList(int category) {
        mode = 4;
        itemCursor = 0;
        TabMenu.setup(0, new String[] { "武器", "身体", "饰品", "其他" }, new int[] { 22, 23, 24, 25 }, panelWidth / 5);
        TabMenu.selectedIndex = category;
        itemList = listItems(categoryStart[TabMenu.selectedIndex], categoryEnd[TabMenu.selectedIndex], false);
    }

    /**
     * Raises one character's level by one and grows stats from the new level L: max HP and MP
     * first, both then refilled, then attack and defence from the new max HP, magic stats from the
     * new max MP, and agility by L.
     */
    private void levelUpCharacter(byte characterId) {
        // Level 20 is the cap, which also keeps the fibTable and levelExpTable indexes in range.
        if (stats[characterId * 10] >= 20) {
            return;
        }
        stats[characterId * 10]++;
        if (characterId == 0) {
            // Example for the hero at base stats reaching level 2: max HP gains 1 * 25 * 13 / (2 *
            // 2 * 10) = 8, to 38, and attack later gains 38 * 1 * 4 / (2 * 2 * 3) = 12, to 37.
            stats[characterId * 10 + 1] += fibTable[stats[characterId * 10] - 1] * Math.max(stats[characterId * 10 + 5], stats[characterId * 10 + 6]) * 13 / (fibTable[stats[characterId * 10]] * stats[characterId * 10] * 10);
            stats[characterId * 10 + 3] += fibTable[stats[characterId * 10] - 1] * Math.max(stats[characterId * 10 + 7], stats[characterId * 10 + 8]) * 3 / (fibTable[stats[characterId * 10]] * stats[characterId * 10] * 2);
        } else {
            // The partner uses other factors than the hero: 3/2 instead of 13/10 on the HP term,
            // and 6/5 instead of 3/2 on the MP term.
            stats[characterId * 10 + 1] += fibTable[stats[characterId * 10] - 1] * Math.max(stats[characterId * 10 + 5], stats[characterId * 10 + 6]) * 3 / (fibTable[stats[characterId * 10]] * stats[characterId * 10] * 2);
            stats[characterId * 10 + 3] += fibTable[stats[characterId * 10] - 1] * Math.max(stats[characterId * 10 + 7], stats[characterId * 10 + 8]) * 6 / (fibTable[stats[characterId * 10]] * stats[characterId * 10] * 5);
        }
        stats[characterId * 10 + 2] = stats[characterId * 10 + 1];
        stats[characterId * 10 + 4] = stats[characterId * 10 + 3];
        stats[characterId * 10 + 5] = (short) (stats[characterId * 10 + 5] + stats[characterId * 10 + 1] * fibTable[stats[characterId * 10] - 1] * 4 / (fibTable[stats[characterId * 10]] * stats[characterId * 10] * 3));
        stats[characterId * 10 + 6] = (short) (stats[characterId * 10 + 6] + stats[characterId * 10 + 1] * fibTable[stats[characterId * 10] - 1] * 4 / (fibTable[stats[characterId * 10]] * stats[characterId * 10] * 3));
        // Magic attack and magic defence grow by the new max MP divided by the level, and agility
        // by the level itself.
        stats[characterId * 10 + 7] = (short) (stats[characterId * 10 + 7] + stats[characterId * 10 + 3] / stats[characterId * 10]);
        stats[characterId * 10 + 8] = (short) (stats[characterId * 10 + 8] + stats[characterId * 10 + 3] / stats[characterId * 10]);
        stats[characterId * 10 + 9] = (short) (stats[characterId * 10 + 9] + stats[characterId * 10]);
    }

    /**
     * Builds a list of item ids in range, optionally filtering by owned count.
     *
     * @param minId minimum item id
     * @param maxId maximum item id
     * @param includeAll include items regardless of inventory count
     * @return list of item ids
     */
    private byte[] listItems(int minId, int maxId, boolean includeAll) {
        byte[] ids;
        byte writeIndex;
        if (includeAll) {
            // With includeAll, the shop's buy lists show every id in range whether owned or not;
            // otherwise a first pass counts owned ids and a second fills them in ascending order.
            ids = new byte[maxId - minId + 1];
            for (int i = ids.length - 1; i >= 0; i--) {
                ids[i] = (byte) (i + minId);
            }
            return ids;
        }
        byte count = 0;
        for (int i = minId; i <= maxId; i++) {
            if (itemCounts[i] > 0) {
                count = (byte) (count + 1);
            }
        }
        ids = new byte[count];
        writeIndex = 0;
        for (int i = minId; i <= maxId; i++) {
            if (itemCounts[i] > 0) {
                ids[writeIndex++] = (byte) i;
            }
        }
        return ids;
    }

    /**
     * Returns a packed item stat based on id and stat type.
     *
     * @param itemId item id
     * @param statType stat type
     * @return stat value
     */
    private short getItemStat(byte itemId, int statType) {
        short value = 0;

        // statType is a position in a ten-stat block, so getTotalStat can pass statIndex % 10; 1
        // and 2 read the HP restore field, 3 and 4 the MP field, and 0, the level, adds nothing.
        switch (statType) {
            case 1:
            case 2:  // HP
                value = (short) (itemBits[itemId] >> 6 & 0x3F);
                // A six-bit field of all ones, 63, stands for 300.
                if (value == 63) {
                    value = 300;
                }
                break;

            case 3:
            case 4:  // MP
                value = (short) (itemBits[itemId] & 0x3F);
                if (value == 63) {
                    value = 300;
                }
                break;

            case 5:  // ATK
                value = (short) (itemBits[itemId] >> 26 & 0x3F);
                break;

            case 6:  // DEF
                value = (short) (itemBits[itemId] >> 21 & 0x1F);
                break;

            case 7:  // MATK
                // The single bit gives 6 magic attack, and item 19 gets 4 more, making 10.
                value = (short) ((itemBits[itemId] >> 20 & 1) * 6 + (itemId == 19 ? 4 : 0));
                break;

            case 8:  // MDEF
                value = (short) (itemBits[itemId] >> 16 & 0xF);
                break;

            case 9:  // Agility
                value = (short) (itemBits[itemId] >> 12 & 0xF);
                // A field value of 1 stands for -3 agility.
                if (value == 1) {
                    value = -3;
                }
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * Adds the three equipped items' bonuses for that stat; indexes 10 to 19 use the partner's
     * slots 3 to 5, and indexes above 19, the enemy and experience, get none. For example, index
     * 15, the partner's attack, adds the attack field of equipment[3], [4] and [5].
     */
    private short getTotalStat(int statIndex) {
        if (statIndex > 19) {
            return stats[statIndex];
        }
        return (short) (stats[statIndex] + getItemStat(equipment[0 + (statIndex >= 10 ? 3 : 0)], statIndex % 10) + getItemStat(equipment[1 + (statIndex >= 10 ? 3 : 0)], statIndex % 10) + getItemStat(equipment[2 + (statIndex >= 10 ? 3 : 0)], statIndex % 10));
    }

    /**
     * Modes 0, 1, 2 and 9 draw the map under their overlay; the others draw only a panel.
     */
    private void paintField(Graphics g) {
        switch (mode) {
            case 0:
                maps[activeMap].drawScene(g, heroFacing, heroX, heroY);
                if (loadingPhase == 1) {
                    drawCenterText(g, "自动存盘中...");
                }
                break;
            case 1:
                maps[activeMap].drawScene(g, heroFacing, heroX, heroY);
                if (menuCursor == -1) {
                    drawCenterText(g, "存盘中请稍候");
                } else if (menuCursor == -2) {
                    drawCenterText(g, "存盘完毕");
                } else {
                    drawOptionList(g, new String[] { "继续游戏", "保存进度", musicOn ? "关闭音乐" : "开启音乐", "返回主菜单" }, menuCursor, 88, 104, true);
                }
                break;
            case 2: {
                maps[activeMap].drawScene(g, heroFacing, heroX, heroY);
                drawOptionList(g, new String[] { "属性", "物品", "装备", "法术", "任务" }, menuCursor, 88, 104, true);
                String goldText = Integer.toString(money);
                // The coin count is right-aligned near x 158 and drawn in yellow at four one-pixel
                // offsets before the white copy on top, which outlines it.
                int textX = 176 - (goldText.length() * font.charWidth('0')) - 18;
                uiSprites.drawSprite(g, 21, textX - 15, 3);
                g.setColor(192, 192, 0);
                g.drawString(goldText, textX - 1, 3, 20);
                g.drawString(goldText, textX + 1, 3, 20);
                g.drawString(goldText, textX, 2, 20);
                g.drawString(goldText, textX, 4, 20);
                g.setColor(colorWhite);
                g.drawString(goldText, textX, 3, 20);
                break;
            }
            case 3:
                drawCharStats(g, menuCursor);
                break;
            case 4:
                drawItemList(g, -1);
                break;
            case 5:
                drawItemInfo(g, true, selectedId, TabMenu.selectedIndex);
                break;
            case 6:
                drawSkillList(g);
                break;
            case 7:
                drawSkillPanel(g);
                break;
            case 8:
                drawCenterText(g, questName);
                break;
            case 9:
                maps[activeMap].drawScene(g, heroFacing, heroX, heroY);
                drawItemList(g, menuCursor);
                break;
            case 10:
                drawItemInfo(g, false, actionItemId, actionKind == 1 ? -1 : 3);
                break;
            case 11:
                drawEquipment(g, menuCursor);
                break;
            default:
                break;
        }
        g.translate(0, 0);
    }

    /**
     * Returns 1 when the hero rose a level, 2 when the partner did and 3 for both; each character
     * rises at most one level per call, and all skill unlocks compare stats[0] after the raise.
     */
    private byte checkLevelUps() {
        byte levelCount = 0;
        // Example: the hero at level 2 with 62 experience meets levelExpTable[3] = 62 and rises to
        // 3. At level 20 the next entry is 21910, above the 14745 cap on experience, so no further
        // raise is tried.
        if (stats[30] >= levelExpTable[stats[0] + 1]) {
            levelUpCharacter((byte) 0);
            levelCount = (byte) (levelCount + 1);
            if (stats[0] >= 4) {
                unlockFlags[1] = 1;
            }
            if (stats[0] >= 11) {
                unlockFlags[2] = 1;
            }
        }
        if (stats[31] >= levelExpTable[stats[10] + 1]) {
            levelUpCharacter((byte) 1);
            levelCount = (byte) (levelCount + 2);
            if (stats[0] >= 8) {
                unlockFlags[8] = 1;
            }
            if (stats[0] >= 15) {
                unlockFlags[9] = 1;
            }
            if (stats[0] >= 16) {
                unlockFlags[13] = 1;
            }
        }
        return levelCount;
    }

    /**
     * Stops the music, plays a four-frame fade, copies the enemy's stats into stats[20] to [29]
     * with HP and MP starting full, and switches to the battle screen at the command choice with
     * the hero to act.
     */
    private void startBattle(byte enemyType, byte spriteFrame) {
        if (musicOn) {
            try {
                bgmPlayer.stop();
            } catch (MediaException e) {
            }
        }
        transitionFrame = 1;
        while (transitionFrame <= 4) {
            renderAndWait(100);
            transitionFrame++;
        }
        transitionFrame = 0;
        partySizeMax = (byte) (partySize - 1);
        enemyId = enemyType;
        enemyFrame = spriteFrame;
        // Each packed int holds four one-byte fields from the high byte down, so the level comes
        // from bits 24 to 31 and the attack from bits 0 to 7.
        stats[20] = (short) (packedAttrs[enemyType] >> 24 & 0xFF);
        stats[21] = (short) (packedAttrs[enemyType] >> 16 & 0xFF);
        stats[22] = stats[21];
        stats[23] = (short) (packedAttrs[enemyType] >> 8 & 0xFF);
        stats[24] = stats[23];
        stats[25] = (short) (packedAttrs[enemyType] & 0xFF);
        stats[26] = (short) (packedDefs[enemyType] >> 24 & 0xFF);
        stats[27] = (short) (packedDefs[enemyType] >> 16 & 0xFF);
        stats[28] = (short) (packedDefs[enemyType] >> 8 & 0xFF);
        stats[29] = (short) (packedDefs[enemyType] & 0xFF);
        cachedMapId = -1;
        screenState = SCREEN_BATTLE;
        battleMenuState = 0;
        battleMenuRow = 0;
        effectIconId = 0;
        battlerIndex = 0;
        targetSlot = 0;
        System.gc();
    }

    /**
     * Draws the background, the enemy behind the party or, while it acts, in front of it, any
     * effect icon and the party sprites with their action offsets; then the result screen, the
     * action overlay, or the target cursor and any open list.
     */
    private void paintBattle(Graphics g) {
        int enemyX = 30;
        int enemyY = 30;
        if (enemyAnimDir == 1) {
            enemyX += 48;
            enemyY -= 18;
        }

        int enemySpriteFrame = enemyFrame;
        // During an action the enemy frame is offset by its hitFlags value.
        if (battleMenuState < 0) {
            enemySpriteFrame += hitFlags[2];
        }
        g.drawImage(mapImage, 0, 0, 20);

        if (stats[22] > 0 && hitFlags[2] == 0) {
            battleSprites.drawSprite(g, enemySpriteFrame, enemyX, enemyY);
        }
        if (effectIconId > 0) {
            uiSprites.drawSprite(g, effectIconId, 30, 30);
        }
        if (partySizeMax == 1) {
            uiSprites.drawSprite(g, (battleMenuState >= 0 ? 0 : hitFlags[1]) + 12, 135, 65);
        }
        uiSprites.drawSprite(g, (battleMenuState >= 0 ? 0 : hitFlags[0]) + 9, 87, 83);
        if (stats[22] > 0 && hitFlags[2] > 0) {
            battleSprites.drawSprite(g, enemySpriteFrame, enemyX, enemyY);
        }
        // Result screen: a banner for victory, defeat or escape and, after a victory, a panel of
        // resultLineCount lines centred around y 104.
        if (battleMenuState == 4) {
            g.setColor(colorShadow);
            g.fillRect(0, 208 - fontHeight - 6, 176, fontHeight + 6);
            g.setColor(colorLine);
            g.drawLine(0, 208 - fontHeight - 6, 175, 208 - fontHeight - 6);
            g.drawLine(175, 207, 175, 208 - fontHeight - 6);
            g.drawLine(0, 208 - fontHeight - 6, 0, 207);
            g.drawLine(0, 207, 175, 207);
            g.setColor(colorGreen);
            g.drawString(battleResult == 0 ? "战斗胜利" : battleResult == 1 ? "战斗失败" : "脱离战斗", 88, 208 - fontHeight - 3, 17);
            if (battleResult == 0) {
                drawPanel(g, 24, 104 - (fontHeight + 2) * resultLineCount / 2 - 10, 152, 104 + (fontHeight + 2) * resultLineCount / 2 + 10, true);
                g.setColor(colorText);
                for (byte i = 0; i < resultLineCount; i++) {
                    g.drawString(resultLines[i], 88, 104 - (fontHeight + 2) * resultLineCount / 2 - 10 + i * (fontHeight + 2) + 13, 17);
                }
            }
            return;
        }
        // During an action the status bar shows the target when it is a party member, otherwise
        // the current battler.
        if (battleMenuState < 0) {
            if (attackerSlot < 2) {
                drawBattleStatus(g, attackerSlot, -1);
            } else {
                drawBattleStatus(g, battlerIndex, -1);
            }
            if (skillUsedId > 0) {
                drawPanel(g, 82 - skillNames[skillUsedId].length() * (font.charWidth('中') >> 1), 4, 94 + skillNames[skillUsedId].length() * (font.charWidth('中') >> 1), 4 + fontHeight + 6, true);
                g.setColor(colorText);
                g.drawString(skillNames[skillUsedId], 88, 7, 17);
            }
            if (damageSlot >= 0) {
                int textX;
                int textY;
                // Slot groups 0 to 2, 3 to 5 and 6 and up place the number over the hero, the
                // partner and the enemy.
                if (damageSlot < 3) {
                    textX = 101;
                    textY = 78;
                } else if (damageSlot < 6) {
                    textX = 149;
                    textY = 60;
                } else {
                    textX = 44;
                    textY = 25;
                }
                g.setColor(255, 255, 255);
                String damageText;
                // A zero in a damage slot is a miss, shown as the miss label instead of 0.
                if (lastDamage == 0 && damageSlot % 3 == 0) {
                    damageText = "失误";
                } else {
                    damageText = String.valueOf(lastDamage);
                }
                // The number is outlined by four white copies before the coloured one is drawn.
                g.drawString(damageText, textX - 1, textY, 17);
                g.drawString(damageText, textX, textY - 1, 17);
                g.drawString(damageText, textX + 1, textY, 17);
                g.drawString(damageText, textX, textY + 1, 17);
                g.setColor(damageColors[damageSlot % 3]);
                g.drawString(damageText, textX, textY, 17);
            }
        } else {
            if (targetSlot == 0) {
                uiSprites.drawSprite(g, 26, 94, 75);
            } else if (targetSlot == 1) {
                uiSprites.drawSprite(g, 26, 142, 57);
            } else {
                uiSprites.drawSprite(g, 26, 37, 22);
            }
            drawBattleStatus(g, battlerIndex, battleMenuRow);
            if (battleMenuState == 1 || battleMenuState == 2) {
                byte[] availableIds;
                byte availableCount;
                String[] labels;
                byte[] itemValues;
                byte i, scrollStart;
                // The lists are built again on every paint: unlocked skills with their cost, or
                // owned herbs 20 to 29 with their count.
                if (battleMenuState == 1) {
                    if (battlerIndex == 0) {
                        byte count = 0;
                        for (i = 1; i <= 6; i = (byte) (i + 1)) {
                            if (unlockFlags[i] == 1) {
                                count = (byte) (count + 1);
                            }
                        }
                        availableIds = new byte[count];
                        byte index = 0;
                        for (i = 1; i <= 6; i = (byte) (i + 1)) {
                            if (unlockFlags[i] == 1) {
                                availableIds[index++] = i;
                            }
                        }
                    } else {
                        byte count = 0;
                        for (i = 7; i <= 13; i = (byte) (i + 1)) {
                            if (unlockFlags[i] == 1) {
                                count = (byte) (count + 1);
                            }
                        }
                        availableIds = new byte[count];
                        byte index = 0;
                        for (i = 7; i <= 13; i = (byte) (i + 1)) {
                            if (unlockFlags[i] == 1) {
                                availableIds[index++] = i;
                            }
                        }
                    }
                    availableCount = (byte) availableIds.length;
                    labels = new String[availableCount];
                    itemValues = new byte[availableCount];
                    for (i = 0; i < availableCount; i = (byte) (i + 1)) {
                        labels[i] = skillNames[availableIds[i]];
                        itemValues[i] = skillCost[availableIds[i]];
                    }
                } else {
                    availableIds = listItems(20, 29, false);
                    availableCount = (byte) availableIds.length;
                    labels = new String[availableCount];
                    itemValues = new byte[availableCount];
                    for (i = 0; i < availableCount; i = (byte) (i + 1)) {
                        labels[i] = itemNames[availableIds[i]];
                        itemValues[i] = itemCounts[availableIds[i]];
                    }
                }
                drawPanel(g, 176 - panelWidth >> 1, 208 - panelHeight >> 1, (176 - panelWidth >> 1) + panelWidth, (208 - panelHeight >> 1) + panelHeight, true);
                if (availableCount != 0) {
                    // Clamping here keeps battleCursor inside the list after the handler moved it,
                    // and menuSelectedId is taken here, negated for items so applyAction reads it
                    // as an item.
                    if (battleCursor < 0) {
                        battleCursor = 0;
                    }
                    if (battleCursor >= availableCount) {
                        battleCursor = (byte) (availableCount - 1);
                    }
                    menuSelectedId = availableIds[battleCursor];
                    if (battleMenuState == 2) {
                        menuSelectedId = (byte) -menuSelectedId;
                    }
                    // Example: a 150-pixel panel with fontHeight 14 shows (150 - 8) / 16 = 8 rows;
                    // cursor 10 in 12 entries gives a start of 9, capped to 12 - 8 = 4.
                    int maxVisible = (panelHeight - 8) / (fontHeight + 2);
                    scrollStart = (byte) (battleCursor - 1);
                    if (scrollStart > availableCount - maxVisible) {
                        scrollStart = (byte) (availableCount - maxVisible);
                    }
                    if (scrollStart < 0) {
                        scrollStart = 0;
                    }
                    fillBox(g, (176 - panelWidth >> 1) + 5, (battleCursor - scrollStart) * (fontHeight + 2) + (208 - panelHeight >> 1) + 6, (176 - panelWidth >> 1) + panelWidth - 10, (battleCursor - scrollStart) * (fontHeight + 2) + (208 - panelHeight >> 1) + 4 + fontHeight);
                    for (i = 0; i < maxVisible && scrollStart + i < availableCount; i = (byte) (i + 1)) {
                        g.setColor(scrollStart + i == battleCursor ? colorGreen : colorText);
                        // Skills costing more than the battler's MP are greyed.
                        if (battleMenuState == 1 && skillCost[availableIds[scrollStart + i]] > stats[4 + battlerIndex * 10]) {
                            g.setColor(colorGray);
                        }
                        g.drawString(labels[scrollStart + i], (176 - panelWidth >> 1) + 9, i * (fontHeight + 2) + (208 - panelHeight >> 1) + 7, 20);
                        g.drawString(String.valueOf(itemValues[scrollStart + i]), (176 - panelWidth >> 1) + panelWidth - 20, i * (fontHeight + 2) + (208 - panelHeight >> 1) + 7, 24);
                        // The small arrow marks the item whose description RIGHT opens.
                        if (battleMenuState == 2 && scrollStart + i == battleCursor) {
                            g.drawLine((176 - panelWidth >> 1) + panelWidth - 50, i * (fontHeight + 2) + (208 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 4, (176 - panelWidth >> 1) + panelWidth - 50, i * (fontHeight + 2) + (208 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 8);
                            g.drawLine((176 - panelWidth >> 1) + panelWidth - 49, i * (fontHeight + 2) + (208 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 5, (176 - panelWidth >> 1) + panelWidth - 49, i * (fontHeight + 2) + (208 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 7);
                            g.drawLine((176 - panelWidth >> 1) + panelWidth - 48, i * (fontHeight + 2) + (208 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 6, (176 - panelWidth >> 1) + panelWidth - 48, i * (fontHeight + 2) + (208 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 6);
                        }
                    }
                    if (availableCount > maxVisible) {
                        drawScrollBar(g, (176 - panelWidth >> 1) + panelWidth - 10, 34, 3, (fontHeight + 2) * maxVisible, scrollStart, availableCount - scrollStart - maxVisible, maxVisible);
                    }
                } else {
                    g.setColor(colorText);
                    g.drawString("无", (176 - panelWidth >> 1) + (panelWidth >> 1), (208 - panelHeight >> 1) + (panelHeight >> 1), 17);
                }
            }
        }
        System.gc();
    }

    /**
     * Handles keys by battleMenuState; each confirmed action goes through battleTurn, which plays
     * its animations inside this call.
     */
    private void handleBattleKey(int key) {
        switch (battleMenuState) {
            case 0:
                switch (key) {
                    case -6:
                    case FIRE:
                        switch (battleMenuRow) {
                            case 0:
                                // A plain attack, action 0, always targets the enemy in slot 2.
                                battleTurn(battlerIndex, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battleMenuState = 1;
                                battleCursor = 0;
                                break;
                            case 2:
                                battleMenuState = 2;
                                battleCursor = 0;
                                break;
                            case 3:
                                // Escape always succeeds, through endBattle with result 2.
                                endBattle(2);
                                break;
                        }
                        break;
                    case UP:
                        // Direction keys choose a row directly; redrawNeeded false repaints only
                        // the status bar.
                        battleMenuRow = 0;
                        redrawNeeded = false;
                        break;
                    case LEFT:
                        battleMenuRow = 2;
                        redrawNeeded = false;
                        break;
                    case RIGHT:
                        battleMenuRow = 3;
                        redrawNeeded = false;
                        break;
                    case DOWN:
                        battleMenuRow = 1;
                        redrawNeeded = false;
                        break;
                }
                break;
            case 1:
                switch (key) {
                    case -6:
                    case FIRE:
                        // A skill that costs more than the battler's MP is ignored.
                        if (skillCost[menuSelectedId] > stats[4 + battlerIndex * 10]) {
                            break;
                        }
                        // Attack skills and spells hit the enemy at once; healing ids 10 to 13
                        // first ask for a target.
                        if (menuSelectedId < 10 || menuSelectedId > 13) {
                            battleTurn(battlerIndex, (byte) 2, menuSelectedId);
                        } else {
                            battleMenuState = 3;
                            targetSlot = 0;
                        }
                        break;
                    case UP:
                        battleCursor = (byte) (battleCursor - 1);
                        break;
                    case -7:
                        battleMenuState = 0;
                        break;
                    case DOWN:
                        battleCursor++;
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -6:
                    case FIRE:
                        if (listItems(20, 29, false).length == 0) {
                            break;
                        }
                        // With a partner present the herb needs a target; alone it goes to the
                        // hero in slot 0.
                        if (partySizeMax == 1) {
                            battleMenuState = 3;
                            targetSlot = 0;
                        } else {
                            battleTurn(battlerIndex, (byte) 0, menuSelectedId);
                        }
                        break;
                    case UP:
                        battleCursor = (byte) (battleCursor - 1);
                        break;
                    case RIGHT:
                        // RIGHT shows the herb's description through field mode 10 with actionKind
                        // 0; closing it returns to this battle.
                        if (listItems(20, 29, false).length > 0) {
                            screenState = SCREEN_FIELD;
                            mode = 10;
                            actionKind = 0;
                            actionItemId = (byte) -menuSelectedId;
                        }
                        break;
                    case -7:
                        battleMenuState = 0;
                        break;
                    case DOWN:
                        battleCursor++;
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case -6:
                    case FIRE:
                        battleTurn(battlerIndex, targetSlot, menuSelectedId);
                        break;
                    case UP:
                    case RIGHT:
                        // Targets are party members only; UP or RIGHT picks the partner when
                        // present.
                        if (partySizeMax == 1) {
                            targetSlot = 1;
                        }
                        break;
                    case LEFT:
                    case DOWN:
                        targetSlot = 0;
                        break;
                    case -7:
                        // Backs out to the list the action came from: positive ids are skills,
                        // negative ids items.
                        if (menuSelectedId > 0) {
                            battleMenuState = 1;
                        } else {
                            battleMenuState = 2;
                        }
                        break;
                }
                break;
            case 4:
                // Confirming the result screen returns to the field, records the enemy for
                // condition type 5 and runs the triggers, so scripts can react to the battle.
                if (key != FIRE && key != -6) {
                    break;
                }
                screenState = SCREEN_FIELD;
                lastBattleId = enemyId;
                triggerScripts();
                renderAndWait(FRAME_DELAY_SHORT);
                break;
        }
    }

    /**
     * Applies one party action; an enemy at 0 HP ends the battle as a victory. Otherwise the next
     * party member acts, and once all have acted the enemy acts at once against a random party
     * slot, after which the turn returns to the hero. With no partner, partySizeMax 0 makes the
     * enemy act after every hero action.
     */
    private void battleTurn(byte slot, byte target, byte action) {
        battleMenuState = -1;
        applyAction(slot, target, action);
        battleMenuRow = 0;
        if (stats[22] <= 0) {
            endBattle(0);
        } else {
            battlerIndex = (byte) (battlerIndex + 1);
            if (battlerIndex > partySizeMax) {
                battlerIndex = 2;
            } else {
                // The target cursor follows the member whose turn it now is.
                targetSlot = battlerIndex;
            }
            // The enemy casts its skill when randomInt(2) is 0, about half its turns, and attacks
            // otherwise.
            if (battlerIndex == 2) {
                // Enemy turn
                applyAction(2, randomInt(partySizeMax + 1), randomInt(2) == 0 ? enemySkill[enemyId] : 0);
                // Either member at 0 HP means defeat.
                if (stats[12] <= 0 || stats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                battlerIndex = 0;
                targetSlot = 0;
            }
            battleMenuState = 0;
        }
    }

    /**
     * Animates and applies one action from a battle slot to a target slot. Negative actions use
     * the herb -action, 0 to 3 are physical attacks, 10 to 13 heal and the rest are spells; every
     * branch ends by clearing the animation state and showing a last 500 ms frame.
     */
    private void applyAction(int slot, int target, int action) {
        attackerSlot = (byte) target;
        skillUsedId = (byte) action;
        enemyAnimDir = 0;
        damageSlot = -1;
        if (action >= 0) {
            // The MP cost is paid before the effect; for the enemy that is stats[24].
            stats[4 + slot * 10] = (short) (stats[4 + slot * 10] - skillCost[action]);
        }
        if (action < 0) {
            // Negative action: use item -action
            hitFlags[slot] = 0;
            itemCounts[-action] = (byte) (itemCounts[-action] - 1);
            short hpBefore = stats[2 + target * 10];
            short mpBefore = stats[4 + target * 10];
            stats[2 + 10 * target] = (short) (stats[2 + 10 * target] + getItemStat((byte) -action, 1));
            stats[4 + 10 * target] = (short) (stats[4 + 10 * target] + getItemStat((byte) -action, 3));
            if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
                stats[2 + 10 * target] = stats[1 + 10 * target];
            }
            if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
                stats[4 + 10 * target] = stats[3 + 10 * target];
            }
            short hpDelta = (short) (stats[2 + 10 * target] - hpBefore);
            short mpDelta = (short) (stats[4 + 10 * target] - mpBefore);
            if (hpDelta > 0) {
                lastDamage = hpDelta;
                // Gains show in slot target * 3 + 1 for HP and + 2 for MP; when a cap leaves no
                // gain, nothing is shown.
                damageSlot = (byte) (1 + target * 3);
                renderAndWait(FRAME_DELAY_LONG);
            }
            if (mpDelta > 0) {
                lastDamage = mpDelta;
                damageSlot = (byte) (2 + target * 3);
                renderAndWait(FRAME_DELAY_LONG);
            }
        } else if (action <= 3) {
            // Physical attack
            if (target == 0) {
                // Only enemyAnimDir 1 moves the enemy sprite, so an attack on the hero leaves it
                // in place.
                enemyAnimDir = -1;
            }
            if (target == 1) {
                enemyAnimDir = 1;
            }
            hitFlags[slot] = 1;
            renderAndWait(FRAME_DELAY_LONG);
            damageSlot = (byte) (target * 3);
            int damage;
            // Evasion check. Example: a level 1 attacker with agility 25 against a level 1 target
            // with agility 25 draws randomInt(25 * 2 / 1 = 50) and misses below 25 / 2 = 12, a 12
            // in 50 chance.
            if (randomInt(getTotalStat(9 + slot * 10) * (stats[slot * 10] + 1) / stats[target * 10]) < getTotalStat(9 + target * 10) / (stats[slot * 10] + 1)) {
                damage = 0;
            } else {
                // Two damage formulas. A gap below 10, attack 25 against defence 20, gives 625 /
                // 60 = 10 plus randomInt(2 * level); a gap of 17, attack 37 against 20 with both
                // at level 2, gives 4 * 17 / 4 = 17 plus the same random term.
                if (getTotalStat(5 + slot * 10) - getTotalStat(6 + target * 10) < 10) {
                    damage = getTotalStat(5 + slot * 10) * getTotalStat(5 + slot * 10) / (getTotalStat(6 + target * 10) * 3) + randomInt(stats[slot * 10] * 2);
                } else {
                    damage = (stats[slot * 10] + 2) * (getTotalStat(5 + slot * 10) - getTotalStat(6 + target * 10)) / (stats[target * 10] + 2) + randomInt(stats[slot * 10] * 2);
                }
                // Ids 1 to 3 scale damage by 4/3, 8/5 and 23/10.
                if (action == 1) {
                    damage = damage * 4 / 3;
                }
                if (action == 2) {
                    damage = damage * 8 / 5;
                }
                if (action == 3) {
                    damage = damage * 23 / 10;
                }
                // A plain attack doubles with a chance of agility in 999.
                if (action == 0 && randomInt(999) < getTotalStat(9 + slot * 10)) {
                    damage *= 2;
                }
                // Damage is at least 1, exactly 1 against a defence above 250, and a third for
                // enemy ids above 26.
                if (damage < 1) {
                    damage = 1;
                }
                if (getTotalStat(6 + target * 10) > 250) {
                    damage = 1;
                }
                if (enemyId > 26) {
                    damage /= 3;
                }
            }
            // The number is shown before HP drops; HP stops at 0.
            lastDamage = (short) damage;
            renderAndWait(FRAME_DELAY_LONG);
            stats[2 + 10 * target] = (short) (stats[2 + 10 * target] - lastDamage);
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
        } else if (action > 9 && action <= 13) {
            // Healing skills
            hitFlags[slot] = 2;
            renderAndWait(FRAME_DELAY_LONG);
            short heroHpBefore = stats[2];
            short partnerHpBefore = stats[12];
            // Ids 10 and 11 restore (1 + (id - 10) * 4) / 5 of the target's max HP, a fifth or all
            // of it; 12 and 13 restore 7/20 or 12/20 of each member's max. Example: max 200 with
            // id 10 gains 40.
            if (action <= 11) {
                stats[2 + 10 * target] = (short) (stats[2 + 10 * target] + stats[1 + 10 * target] * (1 + (action - 10) * 4) / 5);
            } else {
                stats[2] = (short) (stats[2] + stats[1] * (7 + (action - 12) * 5) / 20);
                stats[12] = (short) (stats[12] + stats[11] * (7 + (action - 12) * 5) / 20);
            }
            if (stats[2] > stats[1]) {
                stats[2] = stats[1];
            }
            if (stats[12] > stats[11]) {
                stats[12] = stats[11];
            }
            short heroHpGain = (short) (stats[2] - heroHpBefore);
            short partnerHpGain = (short) (stats[12] - partnerHpBefore);
            if (heroHpGain > 0) {
                lastDamage = heroHpGain;
                damageSlot = 1;
                renderAndWait(FRAME_DELAY_LONG);
            }
            if (partnerHpGain > 0) {
                lastDamage = partnerHpGain;
                damageSlot = 4;
                renderAndWait(FRAME_DELAY_LONG);
            }
        } else {
            // Offensive spells
            if (action > 13) {
                enemyAnimDir = 0;
            }
            // Ids 4 to 9 show an effect icon while charging; ids above 13 show none.
            if (action <= 13) {
                switch (action) {
                    case 4:
                        effectIconId = 15;
                        break;
                    case 5:
                        effectIconId = 16;
                        break;
                    case 6:
                    case 7:
                        effectIconId = 17;
                        break;
                    case 8:
                        effectIconId = 18;
                        break;
                    case 9:
                        effectIconId = 19;
                        break;
                }
            }
            hitFlags[slot] = 2;
            renderAndWait(FRAME_DELAY_LONG);
            effectIconId = 0;
            int spellDamage = 0;
            // Spell damage. A gap of 10 or more, magic attack 27 with multiplier 2 against magic
            // defence 20, gives 27 * 34 * 2 / 100 = 18; a smaller gap, 15 with multiplier 1
            // against 10, gives 15 * 15 / 30 = 7. Both add randomInt(2 * level).
            if (getTotalStat(7 + slot * 10) * skillMultiplier[action] - getTotalStat(8 + target * 10) >= 10) {
                spellDamage = getTotalStat(7 + slot * 10) * (getTotalStat(7 + slot * 10) * skillMultiplier[action] - getTotalStat(8 + target * 10)) * 2 / (getTotalStat(8 + target * 10) * 5) + randomInt(stats[slot * 10] * 2);
            } else {
                spellDamage = getTotalStat(7 + slot * 10) * skillMultiplier[action] * getTotalStat(7 + slot * 10) / (getTotalStat(8 + target * 10) * 3) + randomInt(stats[slot * 10] * 2);
            }
            // Enemy 30 takes a third of spell damage.
            if (enemyId == 30) {
                spellDamage /= 3;
            }
            lastDamage = (short) spellDamage;
            damageSlot = (byte) (target * 3);
            renderAndWait(FRAME_DELAY_LONG);
            stats[2 + 10 * target] = (short) (stats[2 + 10 * target] - lastDamage);
            if (stats[2 + 10 * target] < 0) {
                stats[2 + 10 * target] = 0;
            }
            // Ids above 22 appear only in enemySkill, so only the enemy casts them and target is
            // always 0 or 1. The second hit goes to the other party member, 1 - target.
            if (action > 22) {
                // These spells also hit the other party member
                damageSlot = (byte) ((1 - target) * 3);
                if (getTotalStat(7 + slot * 10) * skillMultiplier[action] - getTotalStat(8 + (1 - target) * 10) >= 10) {
                    spellDamage = getTotalStat(7 + slot * 10) * (getTotalStat(7 + slot * 10) * skillMultiplier[action] - getTotalStat(8 + (1 - target) * 10)) * 2 / (getTotalStat(8 + (1 - target) * 10) * 5) + randomInt(stats[slot * 10] * 2);
                } else {
                    spellDamage = getTotalStat(7 + slot * 10) * skillMultiplier[action] * getTotalStat(7 + slot * 10) / (getTotalStat(8 + (1 - target) * 10) * 3) + randomInt(stats[slot * 10] * 2);
                }
                if (enemyId == 30) {
                    spellDamage /= 3;
                }
                lastDamage = (short) spellDamage;
                renderAndWait(FRAME_DELAY_LONG);
                stats[2 + 10 * (1 - target)] = (short) (stats[2 + 10 * (1 - target)] - lastDamage);
                if (stats[2 + 10 * (1 - target)] < 0) {
                    stats[2 + 10 * (1 - target)] = 0;
                }
            }
        }
        // Clears the animation state so the final frame shows the battle at rest.
        hitFlags[slot] = 0;
        enemyAnimDir = 0;
        damageSlot = -1;
        skillUsedId = 0;
        renderAndWait(FRAME_DELAY_LONG);
    }

    /**
     * Result 0 is victory, 1 defeat, 2 escape. Defeat and escape flash the result and return to
     * the field with any member at 0 HP raised to 1; victory stays on the result screen until
     * confirmed and grants its rewards here. In every case the music restarts from the beginning
     * when on.
     */
    private void endBattle(int result) {
        battleResult = (byte) result;
        battleMenuState = 4;
        if (result > 0) {
            renderAndWait(FRAME_DELAY_LONG);
            this.screenState = SCREEN_FIELD;
            if (stats[2] == 0) {
                stats[2] = 1;
            }
            if (stats[12] == 0) {
                stats[12] = 1;
            }
            renderAndWait(FRAME_DELAY_SHORT);
        } else {
            battlerIndex = 0;
            targetSlot = 0;
            // resultLineCount is advanced before each extra line, so it indexes the last one, and
            // the final increment turns it into a count; a win with one level-up and a drop gives
            // four lines.
            resultLines = new String[10];
            resultLineCount = 0;
            resultLines[0] = "获得" + expReward[enemyId] + "点经验值";
            stats[30] = (short) (stats[30] + expReward[enemyId]);
            // The cap 14745 is levelExpTable[20], enough for the top level, and keeps the saved
            // hundreds byte at 147, which loadGame reads unsigned.
            if (stats[30] > 14745) {
                stats[30] = 14745;
            }
            if (partySizeMax == 1) {
                stats[31] = (short) (stats[31] + expReward[enemyId]);
            }
            if (stats[31] > 14745) {
                stats[31] = 14745;
            }
            byte leveledUp = checkLevelUps();
            if (leveledUp % 2 == 1) {
                resultLineCount = (byte) (resultLineCount + 1);
                resultLines[resultLineCount] = "林俊杰升级";
            }
            if (leveledUp >= 2) {
                resultLineCount = (byte) (resultLineCount + 1);
                resultLines[resultLineCount] = "李    梦升级";
            }
            // Example: a goldReward of 660 gives 660 / 320 = 2 coins.
            money = (short) (money + goldReward[enemyId] / 320);
            if (money > 9999) {
                money = 9999;
            }
            resultLineCount = (byte) (resultLineCount + 1);
            resultLines[resultLineCount] = "获得" + goldReward[enemyId] / 320 + "文钱";
            // The drop id is goldReward % 32, so 660 gives 20; an item drops when the id is above
            // 0, always for enemy ids above 18 and otherwise with a 4 in 10 chance.
            int dropItemId = goldReward[enemyId] % itemCounts.length;
            if (dropItemId > 0 && (enemyId > 18 || randomInt(10) < 4)) {
                itemCounts[dropItemId] = (byte) (itemCounts[dropItemId] + 1);
                if (itemCounts[dropItemId] > 99) {
                    itemCounts[dropItemId] = 99;
                }
                resultLineCount = (byte) (resultLineCount + 1);
                resultLines[resultLineCount] = "获得" + itemNames[dropItemId];
            }
            resultLineCount++;
        }
        if (musicOn) {
            try {
                bgmPlayer.setMediaTime(0L);
                bgmPlayer.start();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * The thumb's height is the visible share of the total and its offset the share scrolled.
     * Example: height 90 with 8 of 12 rows shown and 4 above gives a thumb of 90 * 8 / 12 = 60,
     * placed (90 - 60) * 4 / 4 = 30 down.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int topIndex, int bottomIndex, int visibleCount) {
        int totalItems = topIndex + bottomIndex + visibleCount;
        int scrollHeight = height * visibleCount / totalItems;
        g.setColor(colorDark);
        g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int scrollThumbTop = (height - scrollHeight) * topIndex / (topIndex + bottomIndex);
        g.setColor(colorLine);
        g.fillRect(x, y + scrollThumbTop, width, scrollHeight);
    }

    /**
     * Optionally fills black, then a shadow rectangle inset by a few pixels, then three-pixel
     * bands along the top and bottom edges.
     */
    static void drawPanel(Graphics g, int startX, int startY, int endX, int endY, boolean filled) {
        if (filled) {
            g.setColor(0);
            g.fillRect(startX, startY, endX - startX + 1, endY - startY);
        }
        g.setColor(colorShadow);
        g.fillRect(startX + 2, startY + 3, endX - startX - 3, endY - startY - 5);
        g.setColor(colorLine);
        g.drawLine(startX, startY, endX, startY);
        g.drawLine(startX + 1, startY + 1, endX - 1, startY + 1);
        g.drawLine(startX + 2, startY + 2, endX - 2, startY + 2);
        g.drawLine(startX, endY, endX, endY);
        g.drawLine(startX + 1, endY - 1, endX - 1, endY - 1);
        g.drawLine(startX + 2, endY - 2, endX - 2, endY - 2);
    }

    /**
     * Fills the highlight bar from (x1, y1) up to, but not including, (x2, y2).
     */
    private static void fillBox(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(colorPanel);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * The box is as wide as the longest label in wide characters; the chosen row gets the
     * highlight bar and its label is drawn green, one pixel up and left. Example: five rows with
     * fontHeight 14 are 18 pixels apart, so the list top sits 45 + 10 pixels above centerY.
     */
    public static void drawOptionList(Graphics g, String[] options, int selectedIndex, int centerX, int centerY, boolean drawBox) {
        int lineHeight = fontHeight + 4;
        int maxWidth = 0;
        for (byte i = 0; i < options.length; i++) {
            if (options[i].length() > maxWidth) {
                maxWidth = options[i].length();
            }
        }
        int boxWidth = maxWidth * font.charWidth('勇');
        if (drawBox) {
            drawPanel(g, centerX - (boxWidth >> 1) - 11, centerY - (lineHeight * options.length >> 1) - 10, centerX + (boxWidth >> 1) + 10, centerY + (lineHeight * options.length >> 1) + 10, false);
        }
        int selectTop = centerY - (lineHeight * options.length >> 1) - 10 + selectedIndex * lineHeight + 10;
        fillBox(g, centerX - (boxWidth >> 1) - 6, selectTop, centerX + (boxWidth >> 1) + 5, selectTop + lineHeight + 1);
        for (byte i = 0; i < options.length; i++) {
            int optionY = centerY - (lineHeight * options.length >> 1) - 10 + i * lineHeight + 13;
            if (i == selectedIndex) {
                g.setColor(colorGreen);
                g.drawString(options[i], centerX - 1, optionY - 1, 17);
            } else {
                g.setColor(colorText);
                g.drawString(options[i], centerX, optionY, 17);
            }
        }
    }

    /**
     * Shows both portraits with the chosen character outlined, that character's MP, and the skill
     * list with costs, scrolled to keep the cursor near the top.
     */
    private void drawSkillList(Graphics g) {
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        drawPanel(g, 0, 0, panelWidth - 1, panelHeight - 1, true);
        uiSprites.drawSprite(g, 20, 5, 7);
        if (partySize == 2) {
            uiSprites.drawSprite(g, 8, 37, 7);
        }
        g.setColor(colorText);
        g.drawString(new StringBuffer("灵:").append(stats[menuCursor * 10 + 4]).append('/').append(stats[menuCursor * 10 + 3]).toString(), 70, 26, 20);
        g.setColor(colorGreen);
        g.drawRect(5 + menuCursor * 32, 7, 30, 30);
        g.drawString(menuCursor == 0 ? "林俊杰" : "李    梦", 70, 6, 20);
        int itemCount = skillList.length;
        int topIndex = itemCursor - 1;
        int listHeight = panelHeight - 60;
        // Rows are listHeight / fontHeight, less one when that divides exactly; with listHeight 90
        // and fontHeight 15 that is 5 rows spaced 18 apart.
        int itemHeight = listHeight / fontHeight;
        if (listHeight % fontHeight == 0) {
            itemHeight--;
        }
        int itemSpacing = listHeight / itemHeight;
        if (topIndex > itemCount - itemHeight) {
            topIndex = itemCount - itemHeight;
        }
        if (topIndex < 0) {
            topIndex = 0;
        }
        int selectedY = (itemCursor - topIndex) * itemSpacing + 53;
        fillBox(g, 10, selectedY, panelWidth - 14, selectedY + itemSpacing + 1);
        for (byte i = 0; i < itemHeight && topIndex + i < itemCount; i = (byte) (i + 1)) {
            // Grey for skills the character cannot afford takes precedence over the cursor colour.
            if (skillCost[skillList[topIndex + i]] > stats[4 + menuCursor * 10]) {
                g.setColor(colorGray);
            } else if (topIndex + i == itemCursor) {
                g.setColor(colorGreen);
            } else {
                g.setColor(colorText);
            }
            g.drawString(skillNames[skillList[topIndex + i]], 14, i * itemSpacing + 56, 20);
            g.drawString(Integer.toString(skillCost[skillList[topIndex + i]]), panelWidth - 20, i * itemSpacing + 56, 24);
        }
        if (itemCount > itemHeight) {
            drawScrollBar(g, panelWidth - 10, 54, 3, listHeight, topIndex, itemCount - topIndex - itemHeight, itemHeight);
        }
    }

    /**
     * Draws the bottom bar: the name outlined in black, HP and MP of the given member, and the
     * four command icons, with menuRow's icon drawn blinking; a negative menuRow shows all four
     * plain.
     */
    private void drawBattleStatus(Graphics g, int activeIndex, int menuRow) {
        int startY = 164;
        drawPanel(g, 0, startY, 174, 206, true);
        String label = activeIndex == 0 ? "林俊杰" : "李    梦";
        g.setColor(0);
        g.drawString(label, 175, startY - 3, 40);
        g.drawString(label, 173, startY - 3, 40);
        g.drawString(label, 174, startY - 4, 40);
        g.drawString(label, 174, startY - 2, 40);
        g.setColor(colorDark);
        g.drawString(label, 174, startY - 3, 40);
        g.setColor(colorGreen);
        // Centres the two text lines vertically in the bar below startY.
        g.drawString("命:", 98, startY + 2 + (208 - startY - 2 - (fontHeight << 1) - 2 >> 1), 20);
        g.drawString("气:", 98, startY + 2 + (208 - startY - 2 - (fontHeight << 1) - 2 >> 1) + fontHeight + 2, 20);
        g.setColor(colorWhite);
        g.drawString(new StringBuffer().append(Integer.toString(stats[activeIndex * 10 + 2])).append('/').append(Integer.toString(stats[activeIndex * 10 + 1])).toString(), 118, startY + 2 + (208 - startY - 2 - (fontHeight << 1) - 2 >> 1), 20);
        g.drawString(new StringBuffer().append(Integer.toString(stats[activeIndex * 10 + 4])).append('/').append(Integer.toString(stats[activeIndex * 10 + 3])).toString(), 118, startY + 2 + (208 - startY - 2 - (fontHeight << 1) - 2 >> 1) + fontHeight + 2, 20);
        for (int i = 3; i >= 0; i--) {
            if (i != menuRow) {
                uiSprites.drawSprite(g, i + 27, iconPositions[i] >> 16, iconPositions[i] & 65535, 3, false);
            }
        }
        if (menuRow >= 0) {
            drawBattlerIcon(g, menuRow);
            g.drawString(battleMenuLabels[menuRow], 3, 204, 36);
        }
    }

    /**
     * Alternates between frame 27 + index and 31 + index on each call, so repeated status repaints
     * make the chosen command blink.
     */
    private void drawBattlerIcon(Graphics g, int index) {
        int spriteIndex = 27 + index;
        if (blinkState) {
            spriteIndex += 4;
        }
        uiSprites.drawSprite(g, spriteIndex, iconPositions[index] >> 16, iconPositions[index] & 65535, 3, false);
        blinkState = !blinkState;
    }

    /**
     * Previews the healing with the same twentieths as the mode 7 handler, so the HP shown after
     * the arrow matches what confirming gives.
     */
    private void drawSkillPanel(Graphics g) {
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
        g.setColor(colorText);
        g.drawString("法术", 15, 40, 20);
        g.setColor(colorGreen);
        g.drawString(skillNames[selectedId], 60, 40, 20);
        int healPercent = 0;
        if (selectedId == 10) {
            healPercent = 4;
        }
        if (selectedId == 11) {
            healPercent = 16;
        }
        if (selectedId == 12) {
            healPercent = 7;
        }
        if (selectedId == 13) {
            healPercent = 12;
        }
        short newHeroHp = (short) (stats[2] + stats[1] * healPercent / 20);
        short newPartnerHp = (short) (stats[12] + stats[11] * healPercent / 20);
        if (newHeroHp > stats[1]) {
            newHeroHp = stats[1];
        }
        if (newPartnerHp > stats[11]) {
            newPartnerHp = stats[11];
        }
        int cursorY = fontHeight + 4;
        if (selectedId <= 11) {
            int targetY = 57 + statTarget * cursorY;
            fillBox(g, -2, targetY, panelWidth + 2, targetY + fontHeight + 5);
            g.setColor(statTarget == 0 ? colorGreen : colorText);
            g.drawString(new StringBuffer().append("林俊杰 命: ").append(stats[2]).append("->").append(newHeroHp).toString(), 2, 60, 20);
            g.setColor(statTarget == 1 ? colorGreen : colorText);
            g.drawString(new StringBuffer().append("李    梦 命: ").append(stats[12]).append("->").append(newPartnerHp).toString(), 2, 60 + cursorY, 20);
        } else {
            fillBox(g, -2, 57, panelWidth + 2, 72 + cursorY);
            g.setColor(colorGreen);
            g.drawString(new StringBuffer().append("林俊杰 命:").append(stats[2]).append("->").append(newHeroHp).toString(), 2, 60, 20);
            g.drawString(new StringBuffer().append("李    梦 命:").append(stats[12]).append("->").append(newPartnerHp).toString(), 2, 60 + cursorY, 20);
        }
    }

    /**
     * Lists the error lines wrapped by the constructor, with a back label at the bottom right for
     * the -7 key.
     */
    private void drawErrorScreen(Graphics g) {
        drawPanel(g, 0, 0, 174, 206, true);
        g.setColor(colorText);
        g.drawString("出错了", 88, 9, 17);
        for (int i = 0; i < this.errorLines.length; i++) {
            g.drawString(this.errorLines[i], 9, 26 + i * fontHeight, 20);
        }
        g.setColor(colorGreen);
        g.drawString("返回", 173, 205, 40);
    }

    /**
     * Blackens 27 bands of 8 rows, 216 pixels in all; frame f draws 2f rows per band, so frame 4
     * covers every band fully.
     */
    private void drawFadeLines(Graphics g) {
        g.setColor(0);
        for (byte row = 0; row < 27; row++) {
            for (byte i = 0; i <= (transitionFrame << 1) - 1; i++) {
                int y = (row << 3) + i;
                g.drawLine(0, y, 176, y);
            }
        }
    }

    /**
     * The arc starts at the top and sweeps loadProgress degrees; the loader thread's blinkState
     * alternates frames 6 and 7.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(colorWhite);
        g.drawString("第" + (stageIndex + 1) + "关", 88, 52, 17);
        g.drawString("读取中", 163, 203, 40);
        g.fillArc(121, 138, 50, 50, 90, loadProgress);
        uiSprites.drawSprite(g, blinkState ? 6 : 7, 136, 148, 20, false);
    }

    /**
     * Sizes the panel to the text width plus 12 pixels and centres it in the 176 by 208 area.
     */
    static void drawCenterText(Graphics g, String text) {
        drawPanel(g, 176 - font.stringWidth(text) - 12 >> 1, 208 - fontHeight - 10 >> 1, 176 + font.stringWidth(text) + 12 >> 1, 208 + fontHeight + 10 >> 1, false);
        g.setColor(colorText);
        g.drawString(text, 88, 208 - fontHeight >> 1, 17);
    }

    /**
     * Draws the header, then the names in the given character's three slots, starting at
     * equipment[characterIndex * 3].
     */
    private void drawEquipment(Graphics g, int characterIndex) {
        drawCharHeader(g, characterIndex);
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        int x = 15;
        int y = 20;
        uiSprites.drawSprite(g, 22, x - 12, y - 2);
        uiSprites.drawSprite(g, 23, x - 12, y + 23);
        uiSprites.drawSprite(g, 24, x - 12, y + 48);
        g.setColor(colorText);
        g.drawString("武器：", x + 8, y, 20);
        g.drawString("身体：", x + 8, y + 25, 20);
        g.drawString("饰品：", x + 8, y + 50, 20);
        g.setColor(colorGreen);
        int labelWidth = font.stringWidth("武器：") + 3;
        g.drawString(itemNames[equipment[0 + characterIndex * 3]], x + 8 + labelWidth, y, 20);
        g.drawString(itemNames[equipment[1 + characterIndex * 3]], x + 8 + labelWidth, y + 25, 20);
        g.drawString(itemNames[equipment[2 + characterIndex * 3]], x + 8 + labelWidth, y + 50, 20);
        g.translate(0, 0);
    }

    /**
     * Shows the hero's row always and the partner's only with a party of 2, each with its level;
     * the active character is drawn green.
     */
    private void drawCharHeader(Graphics g, int activeIndex) {
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        drawPanel(g, 0, 0, panelWidth, panelHeight, true);
        uiSprites.drawSprite(g, activeIndex == 0 ? 20 : 8, 5, 8, 20, false);
        g.setColor(activeIndex == 0 ? colorGreen : colorText);
        g.drawString("林俊杰", 50, 5, 20);
        g.drawString(new StringBuffer().append(stats[0]).append("级").toString(), panelWidth - 12, 5, 24);
        if (partySize == 2) {
            g.setColor(activeIndex == 1 ? colorGreen : colorText);
            g.drawString("李    梦", 50, 5 + fontHeight + 1, 20);
            g.drawString(new StringBuffer().append(stats[10]).append("级").toString(), panelWidth - 12, 5 + fontHeight + 1, 24);
        }
        g.translate(0, 0);
    }

    /**
     * Shows raw HP, MP and experience against the next level's threshold, and the five combat
     * stats with equipment bonuses from getTotalStat.
     */
    private void drawCharStats(Graphics g, int activeIndex) {
        drawCharHeader(g, activeIndex);
        int col1 = 7;
        int col2 = 82;
        int startY = 42;
        int spacing = 19;
        g.setColor(colorText);
        StringBuffer buf = new StringBuffer();
        g.drawString(buf.append("经验: ").append(stats[30 + activeIndex]).append('/').append(levelExpTable[stats[10 * activeIndex] + 1]).toString(), col1, startY, 20);
        buf.setLength(0);
        g.drawString(buf.append("命: ").append(stats[activeIndex * 10 + 2]).append('/').append(stats[activeIndex * 10 + 1]).toString(), col1, startY + spacing, 20);
        buf.setLength(0);
        g.drawString(buf.append("灵: ").append(stats[activeIndex * 10 + 4]).append('/').append(stats[activeIndex * 10 + 3]).toString(), col1, startY + spacing * 2, 20);
        buf.setLength(0);
        g.drawString(buf.append("攻击: ").append(getTotalStat(activeIndex * 10 + 5)).toString(), col1, startY + spacing * 3, 20);
        buf.setLength(0);
        g.drawString(buf.append("防御: ").append(getTotalStat(activeIndex * 10 + 6)).toString(), col1, startY + spacing * 4, 20);
        buf.setLength(0);
        g.drawString(buf.append("魔攻: ").append(getTotalStat(activeIndex * 10 + 7)).toString(), col2, startY + spacing, 20);
        buf.setLength(0);
        g.drawString(buf.append("魔防: ").append(getTotalStat(activeIndex * 10 + 8)).toString(), col2, startY + spacing * 2, 20);
        buf.setLength(0);
        g.drawString(buf.append("敏捷: ").append(getTotalStat(activeIndex * 10 + 9)).toString(), col2, startY + spacing * 3, 20);
    }

    /**
     * equipType -1 derives the category from the id ranges in categoryStart; showEquipOption adds
     * the use or equip box with one row per party member, highlighting subIndex.
     */
    private void drawItemInfo(Graphics g, boolean showEquipOption, byte itemId, int equipType) {
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        if (equipType == -1) {
            if (itemId < 9) {
                equipType = 0;
            } else if (itemId < 15) {
                equipType = 1;
            } else if (itemId < 20) {
                equipType = 2;
            } else {
                equipType = 3;
            }
        }
        drawPanel(g, 0, 0, panelWidth, panelHeight, false);
        int lineHeight = fontHeight + 1;
        int charWidth = font.charWidth('勇');
        int boxX = 74;
        int boxY = 6;
        int boxWidth = charWidth * 3 + 10;
        if (showEquipOption) {
            if (partySize == 1) {
                g.setColor(colorLine);
                g.drawRect(boxX, boxY, boxWidth, (fontHeight << 1) + 7);
                g.drawRect(boxX, boxY, boxWidth, fontHeight + 3);
                g.drawString(equipType == 3 ? "使 用" : "装 备", boxX + (boxWidth >> 1), 8, 17);
                fillBox(g, boxX + 2, boxY + fontHeight + 3, boxX + boxWidth - 3, boxY + fontHeight + 3 + fontHeight + 1);
                g.setColor(colorGreen);
                g.drawString("林俊杰", boxX + (boxWidth >> 1), boxY + fontHeight + 5, 17);
            } else {
                g.setColor(colorLine);
                g.drawRect(boxX, boxY, boxWidth, fontHeight * 3 + 7);
                g.drawRect(boxX, boxY, boxWidth, fontHeight + 3);
                g.drawString(equipType == 3 ? "使 用" : "装 备", boxX + (boxWidth >> 1), 8, 17);
                fillBox(g, boxX + 2, boxY + fontHeight + 3 + subIndex * (fontHeight + 2), boxX + boxWidth - 3, boxY + fontHeight + 3 + subIndex * (fontHeight + 2) + fontHeight + 1);
                g.setColor(subIndex == 0 ? colorGreen : colorText);
                g.drawString("林俊杰", boxX + (boxWidth >> 1), boxY + fontHeight + 5, 17);
                g.setColor(subIndex == 1 ? colorGreen : colorText);
                g.drawString("李    梦", boxX + (boxWidth >> 1), boxY + (fontHeight << 1) + 6, 17);
            }
        }
        int iconY = 5;
        g.setColor(colorGreen);
        // With wide characters narrower than 14 pixels there is room for the category icon;
        // otherwise the name starts at the left edge.
        if (charWidth < 14) {
            uiSprites.drawSprite(g, equipType + 1 + 21, 5, iconY);
            g.drawString(itemNames[itemId], 20, iconY, 20);
        } else {
            g.drawString(itemNames[itemId], 5, iconY, 20);
        }
        g.setColor(colorText);
        g.drawString(new StringBuffer().append(showEquipOption ? "数量:" : "拥有数量:").append(String.valueOf(itemCounts[itemId])).toString(), 5, iconY + lineHeight, 20);
        g.drawString(new StringBuffer().append(showEquipOption ? "价格:" : "购买价格:").append(String.valueOf(itemPrices[itemId])).toString(), 5, iconY + (lineHeight << 1), 20);
        String[] wrappedLines = wrapText(itemDescs[itemId], panelWidth - 8, font, '\n');
        for (int i = 0; i < wrappedLines.length; i++) {
            g.drawString(wrappedLines[i], 4, i * fontHeight + 70, 20);
        }
    }

    /**
     * Example with fontHeight 14: rows are 18 apart and linesShown is 165 / 18 - 1 = 8; startLine
     * is pulled back so the page ends at the last line.
     */
    private void drawHelpPage(Graphics g) {
        TabMenu.paint(g, true);
        int lineHeight = fontHeight + 4;
        int linesShown = (165 / lineHeight) - 1;
        int startLine = itemCursor;
        if (startLine + linesShown > this.textLines.length) {
            startLine = this.textLines.length - linesShown;
        }
        if (startLine < 0) {
            startLine = 0;
        }
        for (int i = 0; i <= linesShown && startLine + i < this.textLines.length; i++) {
            g.setColor(colorText);
            g.drawString(this.textLines[startLine + i], 8, 30 + i * lineHeight, 20);
        }
        if (this.textLines.length > linesShown) {
            drawScrollBar(g, 160, 32, 5, 165 - lineHeight + 4, startLine, this.textLines.length - startLine - linesShown, linesShown);
        }
    }

    /**
     * Category -1 draws the inventory under TabMenu's tabs; 0 to 4 draw a shop list, rebuilt on
     * each paint so bought and sold counts show at once, listing every id for buying and only
     * owned ids for selling.
     */
    private void drawItemList(Graphics g, int category) {
        g.translate(176 - panelWidth >> 1, 208 - panelHeight >> 1);
        if (category < 0) {
            TabMenu.paint(g, false);
        } else {
            itemList = listItems(categoryStart[category], categoryEnd[category] - 1, category < 4);
            drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
            g.setColor(colorLine);
            g.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            g.setColor(colorText);
            g.drawString(shopCategories[category], 1, 6, 20);
            String goldText = Integer.toString(money);
            int stringWidth = font.stringWidth(goldText);
            uiSprites.drawSprite(g, 21, panelWidth - stringWidth - 20, 6, 20, false);
            g.drawString(goldText, panelWidth - stringWidth - 5, 6, 20);
        }
        int topIndex = itemCursor - 1;
        int listHeight = panelHeight - 38;
        int itemHeight = listHeight / fontHeight;
        if (listHeight % fontHeight == 0) {
            itemHeight--;
        }
        int itemSpacing = listHeight / itemHeight;
        if (itemList.length != 0) {
            if (topIndex + itemHeight > this.itemList.length) {
                topIndex = this.itemList.length - itemHeight;
            }
            if (topIndex < 0) {
                topIndex = 0;
            }
            for (int i = 0; i < itemHeight; i++) {
                int itemY = 32 + i * itemSpacing;
                if (topIndex + i >= this.itemList.length) {
                    break;
                }
                if (topIndex + i == itemCursor) {
                    fillBox(g, 7, 29 + i * itemSpacing, panelWidth - 5, 29 + i * itemSpacing + fontHeight + 5);
                }
                g.setColor(topIndex + i == itemCursor ? colorGreen : colorText);
                if (topIndex + i == itemCursor && category >= 0) {
                    g.drawLine(panelWidth - 19, itemY + 4, panelWidth - 19, itemY + 8);
                    g.drawLine(panelWidth - 18, itemY + 5, panelWidth - 18, itemY + 7);
                    g.drawLine(panelWidth - 17, itemY + 6, panelWidth - 17, itemY + 6);
                }
                // Items the player cannot afford are greyed in the buy categories.
                if (category >= 0 && category < 4 && itemPrices[this.itemList[topIndex + i]] > money) {
                    g.setColor(colorGray);
                }
                if (category < 0) {
                    g.drawString(itemNames[this.itemList[topIndex + i]], 8, itemY, 20);
                    g.drawString(Integer.toString(itemCounts[this.itemList[topIndex + i]]), panelWidth - 22, itemY, 20);
                } else {
                    g.drawString(new StringBuffer().append(itemNames[this.itemList[topIndex + i]]).append(" (").append(itemCounts[this.itemList[topIndex + i]]).append(")").toString(), 8, itemY, 20);
                    // Selling shows half the price, via a right shift.
                    g.drawString(Integer.toString(category == 4 ? itemPrices[this.itemList[topIndex + i]] >> 1 : itemPrices[this.itemList[topIndex + i]]), panelWidth - 22, itemY, 24);
                }
            }
        } else {
            g.setColor(colorText);
            g.drawString("空", panelWidth >> 1, 50, 17);
        }
        if (itemList.length > itemHeight) {
            drawScrollBar(g, panelWidth - 7, 32, 3, listHeight, topIndex, itemList.length - topIndex - 5, 5);
        }
    }

    /**
     * Scans the groups in order and starts each one that is enabled, type 0 or above, and whose
     * conditions hold; it stops at the first group that pauses, and after a finished group it
     * keeps looking.
     */
    private void triggerScripts() {
        if (activeScript >= 0) {
            return;
        }
        byte mapIndex = activeMap;
        byte groupCount = maps[mapIndex].groupCount;
        for (byte groupIndex = 0; groupIndex < groupCount; groupIndex = (byte) (groupIndex + 1)) {
            if (maps[mapIndex].groupType[groupIndex] >= 0 && canRunScript(mapIndex, groupIndex)) {
                activeScript = groupIndex;
                scriptStep = 0;
                markX = -1;
                markY = -1;
                lastBattleId = -1;
                if (!runScript(mapIndex, false)) {
                    return;
                }
            }
        }
    }

    /**
     * A group runs only when the hero's position matches lastHeroX and lastHeroY and every
     * condition in groupMembers holds: 1 only on the first step, 2 hero within x itemParam to
     * itemSlotB and y itemSlotA to itemSlotC, 3 marked tile equal, 4 flag equal to itemSlotA > 0,
     * 5 last battle equal. Other types pass.
     */
    private boolean canRunScript(int mapIndex, byte groupIndex) {
        if (lastHeroX == heroX && lastHeroY == heroY) {
            for (byte i = 0; i < maps[mapIndex].groupMembers[groupIndex].length; i = (byte) (i + 1)) {
                byte opIndex = maps[mapIndex].groupMembers[groupIndex][i];
                switch (maps[mapIndex].itemType[opIndex]) {
                    case 1:
                        if (!firstStep) {
                            return false;
                        }
                        break;
                    case 2:
                        if (heroX > maps[mapIndex].itemSlotB[opIndex] || heroX < maps[mapIndex].itemParam[opIndex] || heroY > maps[mapIndex].itemSlotC[opIndex] || heroY < maps[mapIndex].itemSlotA[opIndex]) {
                            return false;
                        }
                        break;
                    case 3:
                        if (markX != maps[mapIndex].itemParam[opIndex]) {
                            return false;
                        }
                        if (markY != maps[mapIndex].itemSlotA[opIndex]) {
                            return false;
                        }
                        break;
                    case 4:
                        if (flags[maps[mapIndex].itemParam[opIndex]] != maps[mapIndex].itemSlotA[opIndex] > 0) {
                            return false;
                        }
                        break;
                    case 5:
                        if (lastBattleId != maps[mapIndex].itemParam[opIndex]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the steps of activeScript until one pauses for input, loads a stage or ends the group.
     * Returns false when paused and true when the group finished or the map was switched. With
     * resume true, the step that paused is skipped first; handleFieldKey and the shop exit use this
     * to resume.
     */
    private boolean runScript(int mapIndex, boolean resume) {
        if (resume) {
            scriptStep++;
        }
        while (scriptStep < maps[mapIndex].groupFlags[activeScript].length) {
            byte stepIndex = maps[mapIndex].groupFlags[activeScript][scriptStep];
            subIndex = 0;
            switch (maps[mapIndex].npcType[stepIndex]) {
                case 1: // Next stage
                    // Finishing stage 6 returns to the main menu instead of loading another stage.
                    if (stageIndex == 6) {
                        openMainMenu();
                        return false;
                    }
                    encounterSteps = -5;
                    loadingPhase = 1;
                    renderAndWait(300);
                    // The autosave stores stageIndex + 101, so loadGame later loads that value %
                    // 100, the next stage, at its start; from stage 2 the value is 103, which
                    // loads stage 3.
                    saveGame((byte) (stageIndex + 101));
                    loadingPhase = 0;
                    // Fades out over four frames, switches to the loading screen and fades back in
                    // before loading.
                    transitionFrame = 1;
                    while (transitionFrame <= 4) {
                        renderAndWait(100);
                        transitionFrame++;
                    }
                    transitionFrame = 0;
                    screenState = SCREEN_LOADING;
                    GameMap.tileRenderer = null;
                    transitionFrame = 4;
                    while (transitionFrame >= 0) {
                        renderAndWait(100);
                        transitionFrame--;
                    }
                    try {
                        // loadStage resets the script state, so returning false only ends this
                        // loop.
                        loadStage((byte) (stageIndex + 1));
                    } catch (IOException e) {
                        screenState = SCREEN_ERROR;
                    }
                    repaint();
                    return false;
                case 2: // Flag set
                    // Sets flag npcParam to whether npcTextIndex is non-zero.
                    flags[maps[mapIndex].npcParam[stepIndex]] = maps[mapIndex].npcTextIndex[stepIndex] != 0;
                    break;
                case 3: { // Switch map
                    encounterSteps = -5;
                    byte prevMap = activeMap;
                    // The target map and position come from the step's fields on the map being
                    // left; a negative x uses a fixed view for maps 1 and 2 instead of centring on
                    // the hero.
                    activeMap = maps[prevMap].npcParam[stepIndex];
                    heroX = maps[prevMap].npcTextIndex[stepIndex];
                    heroY = maps[prevMap].npcSlotA[stepIndex];
                    lastHeroX = heroX;
                    lastHeroY = heroY;
                    heroFacing = maps[prevMap].npcSlotB[stepIndex];
                    firstStep = true;
                    updateMapVisibility(activeMap);
                    if (heroX >= 0) {
                        maps[activeMap].viewX = heroX;
                        maps[activeMap].viewY = heroY;
                    } else if (activeMap == 1) {
                        maps[1].viewX = 3;
                        maps[1].viewY = 4;
                    } else if (activeMap == 2) {
                        maps[2].viewY = 5;
                        maps[2].viewX = 5;
                    }
                    // The group is not marked finished here, and triggers on the new map run while
                    // firstStep is still true.
                    activeScript = -1;
                    if (prevMap != activeMap) {
                        triggerScripts();
                    }
                    renderAndWait(FRAME_DELAY_SHORT);
                    firstStep = false;
                    return true;
                }
                // Walks the hero along x first and then y, one tile per two 200 ms frames, without
                // checking passability.
                case 4: { // Walk the hero
                    byte destX = maps[mapIndex].npcParam[stepIndex];
                    byte destY = maps[mapIndex].npcTextIndex[stepIndex];
                    renderAndWait(FRAME_DELAY_SHORT);
                    while (heroX != destX) {
                        heroFacing = heroX > destX ? (byte) 1 : (byte) 5;
                        // (destX - heroX) / |destX - heroX| is +1 or -1.
                        heroX += (destX - heroX) / Math.abs(destX - heroX);
                        maps[mapIndex].viewX = heroX;
                        maps[mapIndex].viewY = heroY;
                        renderAndWait(FRAME_DELAY_SHORT);
                        heroFacing = heroFacing == 1 ? (byte) 0 : (byte) 4;
                        lastHeroX = heroX;
                        renderAndWait(FRAME_DELAY_SHORT);
                    }
                    while (heroY != destY) {
                        heroFacing = heroY > destY ? (byte) 3 : (byte) 7;
                        heroY += (destY - heroY) / Math.abs(destY - heroY);
                        maps[mapIndex].viewX = heroX;
                        maps[mapIndex].viewY = heroY;
                        renderAndWait(FRAME_DELAY_SHORT);
                        heroFacing = heroFacing == 3 ? (byte) 2 : (byte) 6;
                        lastHeroY = heroY;
                        renderAndWait(FRAME_DELAY_SHORT);
                    }
                    break;
                }
                case 5: { // Camera move
                    byte camX = maps[mapIndex].npcParam[stepIndex];
                    byte camY = maps[mapIndex].npcTextIndex[stepIndex];
                    // -1, -1 pans back to the hero and -1, n pans to object n; the view moves one
                    // tile per 200 ms, x first.
                    if (camX == -1) {
                        if (camY != -1) {
                            camX = maps[mapIndex].objectX[camY];
                            camY = maps[mapIndex].objectY[camY];
                        } else {
                            camX = heroX;
                            camY = heroY;
                        }
                    }
                    while (maps[mapIndex].viewX > camX) {
                        maps[mapIndex].viewX--;
                        renderAndWait(FRAME_DELAY_SHORT);
                    }
                    while (maps[mapIndex].viewX < camX) {
                        maps[mapIndex].viewX++;
                        renderAndWait(FRAME_DELAY_SHORT);
                    }
                    while (maps[mapIndex].viewY > camY) {
                        maps[mapIndex].viewY--;
                        renderAndWait(FRAME_DELAY_SHORT);
                    }
                    while (maps[mapIndex].viewY < camY) {
                        maps[mapIndex].viewY++;
                        renderAndWait(FRAME_DELAY_SHORT);
                    }
                    break;
                }
                // Dialog and types 7 and 8 pause the script; handleFieldKey resumes it with
                // runScript(map, true).
                case 6: // Dialog
                    subIndex = 0;
                    renderAndWait(FRAME_DELAY_SHORT);
                    return false;
                case 7:
                    subIndex = 0;
                    renderAndWait(FRAME_DELAY_SHORT);
                    return false;
                case 8:
                    subIndex = 0;
                    renderAndWait(FRAME_DELAY_SHORT);
                    return false;
                case 9: // Grid set
                    // The changed cell is kept across saves through the map record.
                    maps[mapIndex].tileGrid[maps[mapIndex].npcParam[stepIndex]][maps[mapIndex].npcTextIndex[stepIndex]] = maps[mapIndex].npcSlotA[stepIndex];
                    renderAndWait(FRAME_DELAY_SHORT);
                    break;
                case 10: // Object reassign
                    maps[mapIndex].objectSprite[maps[mapIndex].npcParam[stepIndex]] = maps[mapIndex].npcTextIndex[stepIndex];
                    cachedMapId = -1;
                    renderAndWait(FRAME_DELAY_SHORT);
                    break;
                case 11: // Object state
                    maps[mapIndex].objectActive[maps[mapIndex].npcParam[stepIndex]] = maps[mapIndex].npcTextIndex[stepIndex];
                    cachedMapId = -1;
                    renderAndWait(FRAME_DELAY_SHORT);
                    break;
                case 12: // Give item/money
                    // Values of 40 and up give (value - 40) * 10 coins, so 45 gives 50; lower
                    // values give one copy of that item, up to 99.
                    if (maps[mapIndex].npcParam[stepIndex] >= 40) {
                        money += (maps[mapIndex].npcParam[stepIndex] - 40) * 10;
                        break;
                    }
                    if (itemCounts[maps[mapIndex].npcParam[stepIndex]] < 99) {
                        itemCounts[maps[mapIndex].npcParam[stepIndex]]++;
                    }
                    break;
                case 13: // Start battle
                    // The battle starts while this loop goes on with the following steps.
                    startBattle(maps[mapIndex].npcParam[stepIndex], maps[mapIndex].npcTextIndex[stepIndex]);
                    break;
                case 14: // Open shop
                    // Opens shop category npcParam and pauses; leaving the shop resumes the
                    // script.
                    mode = 9;
                    menuCursor = maps[mapIndex].npcParam[stepIndex];
                    itemCursor = 0;
                    return false;
                case 15: // Stop script
                    return false;
                case 17: // Change stat
                    // Value 99 raises the partner to the hero's level and sets the partner's
                    // experience to that level's threshold; other values add npcTextIndex to
                    // stats[value].
                    if (maps[mapIndex].npcParam[stepIndex] == 99) {
                        while (stats[10] < stats[0]) {
                            levelUpCharacter((byte) 1);
                        }
                        stats[31] = levelExpTable[stats[10]];
                        break;
                    }
                    stats[maps[mapIndex].npcParam[stepIndex]] += maps[mapIndex].npcTextIndex[stepIndex];
                    break;
                case 18: // Set hero facing
                    heroFacing = maps[mapIndex].npcParam[stepIndex];
                    break;
                case 19: // Set quest title
                    questName = maps[mapIndex].textData.substring(maps[mapIndex].textStart[maps[mapIndex].npcParam[stepIndex]], maps[mapIndex].textEnd[maps[mapIndex].npcParam[stepIndex]] + 1);
                    break;
                case 20: // Unlock skill
                    unlockFlags[maps[mapIndex].npcParam[stepIndex]] = 1;
                    break;
                case 21: // Set party size
                    partySize = maps[mapIndex].npcParam[stepIndex];
                    break;
                default:
                    break;
            }
            scriptStep++;
        }
        // Type 0 groups run once: marking them -1 makes triggerScripts skip them, and saveGame
        // keeps the mark.
        if (maps[mapIndex].groupType[activeScript] == 0) {
            maps[mapIndex].groupType[activeScript] = -1;
        }
        activeScript = -1;
        return true;
    }

    /**
     * Replaces the save store with record 1, a 167-byte block; record 2, the quest title in UTF;
     * and, for mid-stage saves below 100, record 3 with every map's grid, object and group state.
     * Record 1 holds stage, map, x, y, party size, quest byte length, coins, stats 0 to 19 and
     * both experience totals as base-100 byte pairs, item counts, equipment, unlock flags and the
     * 64 flags. Errors are ignored.
     */
    private void saveGame(byte saveStage) {
        try {
            RecordStore.deleteRecordStore("xzcSave");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore saveStore = RecordStore.openRecordStore("xzcSave", true);
            byte[] metaRecord = new byte[167];
            metaRecord[0] = saveStage;
            metaRecord[1] = activeMap;
            metaRecord[2] = heroX;
            metaRecord[3] = heroY;
            metaRecord[4] = partySize;
            metaRecord[5] = (byte) questName.getBytes().length;
            // Example: 1234 coins are stored as 12 and 34.
            metaRecord[6] = (byte) (money / 100);
            metaRecord[7] = (byte) (money % 100);
            for (int i = 0; i < 20; i++) {
                // Stats below 12800 keep their hundreds within a signed byte.
                metaRecord[8 + i * 2] = (byte) (stats[i] / 100);
                metaRecord[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }
            metaRecord[48] = (byte) (stats[30] / 100);
            metaRecord[49] = (byte) (stats[30] % 100);
            metaRecord[50] = (byte) (stats[31] / 100);
            metaRecord[51] = (byte) (stats[31] % 100);
            // Byte 51 holds the partner's experience; item 0 stands for an empty equipment slot and
            // is not kept.
            for (int i = 1; i < 32; i++) {
                metaRecord[51 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; i++) {
                metaRecord[83 + i] = equipment[i];
            }
            for (int i = 0; i < 14; i++) {
                metaRecord[89 + i] = unlockFlags[i];
            }
            for (int i = 0; i < 64; i++) {
                metaRecord[103 + i] = (byte) (flags[i] ? 1 : 0);
            }
            saveStore.addRecord(metaRecord, 0, metaRecord.length);
            ByteArrayOutputStream questBuf = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(questBuf);
            dataOut.writeUTF(questName);
            byte[] questRecord = questBuf.toByteArray();
            saveStore.addRecord(questRecord, 0, questRecord.length);
            if (saveStage < 100) {
                questBuf.reset();
                // Write order per map: grid cells with the first index running over mapWidth,
                // then objectSprite, objectActive and groupType. loadGame reads the third record
                // in exactly this order, using the lengths the stage file gives, so both loops
                // must change together.
                for (int i = 0; i < mapCount; i++) {
                    for (byte y = 0; y < maps[i].mapWidth; y++) {
                        for (byte x = 0; x < maps[i].mapHeight; x++) {
                            dataOut.writeByte(maps[i].tileGrid[y][x]);
                        }
                    }
                    dataOut.write(maps[i].objectSprite);
                    dataOut.write(maps[i].objectActive);
                    dataOut.write(maps[i].groupType);
                }
                byte[] mapRecord = questBuf.toByteArray();
                saveStore.addRecord(mapRecord, 0, mapRecord.length);
            }
            saveStore.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Restores the save when the store exists, then always reads the music setting and starts or
     * stops the player to match it.
     */
    private void loadGame() {
        if (recordStoreExists("xzcSave")) {
            RecordStore saveStore = null;

            try {
                saveStore = RecordStore.openRecordStore("xzcSave", false);
                byte[] metaRecord = saveStore.getRecord(1);
                // loadStage must run first because it rebuilds the maps and resets the position,
                // flags 10 and up, and all script state; the saved values below then overwrite
                // them. The remainder of 100 is the stage to load.
                loadStage((byte) (metaRecord[0] % 100));
                // Saves below 100 restore the exact map and position. Stage-start saves keep the
                // start position from loadStage and restore only flags 0 to 9.
                if (metaRecord[0] < 100) {
                    activeMap = metaRecord[1];
                    heroX = metaRecord[2];
                    heroY = metaRecord[3];
                    for (int i = 0; i < 64; i++) {
                        flags[i] = metaRecord[103 + i] == 1;
                    }
                } else {
                    for (int i = 0; i < 10; i++) {
                        flags[i] = metaRecord[103 + i] == 1;
                    }
                }
                partySize = metaRecord[4];
                money = (short) (metaRecord[6] * 100 + metaRecord[7]);
                for (int i = 0; i < 20; i++) {
                    stats[i] = (short) (metaRecord[8 + i * 2] * 100 + metaRecord[8 + i * 2 + 1]);
                }

                // Experience reaches 14745, past the 12799 of a signed pair, so its hundreds byte
                // is read back unsigned.
                stats[30] = (short) ((metaRecord[48] & 0xFF) * 100 + metaRecord[49]);
                stats[31] = (short) ((metaRecord[50] & 0xFF) * 100 + metaRecord[51]);
                // HP and MP come back full.
                stats[2] = stats[1];
                stats[4] = stats[3];
                stats[12] = stats[11];
                stats[14] = stats[13];
                for (int i = 1; i < 32; i++) {
                    itemCounts[i] = metaRecord[51 + i];
                }

                for (int i = 0; i < 6; i++) {
                    equipment[i] = metaRecord[83 + i];
                }
                for (int i = 0; i < 14; i++) {
                    unlockFlags[i] = metaRecord[89 + i];
                }
                byte[] questRecord = saveStore.getRecord(2);
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(questRecord));
                // Record 2 is the quest title written with writeUTF.
                questName = dataIn.readUTF();

                if (metaRecord[0] < 100) {
                    byte[] mapRecord = saveStore.getRecord(3);
                    ByteArrayInputStream mapBuf = new ByteArrayInputStream(mapRecord);
                    DataInputStream mapIn = new DataInputStream(mapBuf);
                    for (int i = 0; i < mapCount; i++) {
                        for (byte y = 0; y < maps[i].mapWidth; y++) {
                            for (byte x = 0; x < maps[i].mapHeight; x++) {
                                maps[i].tileGrid[y][x] = mapIn.readByte();
                            }
                        }
                        mapIn.read(maps[i].objectSprite);
                        mapIn.read(maps[i].objectActive);
                        mapIn.read(maps[i].groupType);
                    }
                }
                lastHeroX = heroX;
                lastHeroY = heroY;
                heroFacing = 4;
                // The view centres on the restored position and the active map's frames are
                // prepared.
                maps[activeMap].viewX = heroX;
                maps[activeMap].viewY = heroY;
                updateMapVisibility(activeMap);
            } catch (IOException e) {
                // A stage that fails to load leads to the error screen, and a released key's
                // pending code is dropped.
                screenState = SCREEN_ERROR;
                repaint();
                if (keyUp) {
                    pendingKey = -1000;
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (saveStore != null) {
                        saveStore.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {
                }
            }
        }
        try {
            RecordStore soundStore = RecordStore.openRecordStore("sound", false);
            musicOn = soundStore.getRecord(1)[0] == 1;
            soundStore.closeRecordStore();
        } catch (RecordStoreException e) {
            musicOn = true;
        }
        try {
            if (musicOn) {
                bgmPlayer.setMediaTime(0L);
                bgmPlayer.start();
            } else {
                bgmPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches a stage file over HTTP through a fixed gateway, naming the real host in the
     * X-Online-Host header; any failure, including a refused network permission, ends in a plain
     * IOException, which the stage loaders turn into the error screen.
     */
    private static InputStream openRemoteStream(String path) throws IOException {
        HttpConnection conn = null;
        InputStream input = null;
        try {
            conn = (HttpConnection) Connector.open("http://10.0.0.172:80/rpg/" + path);
            conn.setRequestProperty("X-Online-Host", "wap.rpg.example");
            input = conn.openInputStream();
        } catch (IOException e) {
        } catch (SecurityException ex) {
        }

        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (IOException e) {
            }
        }

        if (input == null) {
            throw new IOException();
        }
        return input;
    }

    /**
     * Paints the screen for screenState and then, in any state, the fade stripes while
     * transitionFrame is positive.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case SCREEN_FIELD:
                paintField(g);
                break;
            case SCREEN_BATTLE:
                // Without redrawNeeded only the status bar is redrawn, which is how the idle loop
                // makes the chosen icon blink.
                if (redrawNeeded) {
                    paintBattle(g);
                } else {
                    drawBattleStatus(g, battlerIndex, battleMenuRow);
                }
                break;
            case SCREEN_MAIN_MENU:
                g.drawImage(titleImage, 0, 0, 20);
                g.drawImage(menuImage, 10, 97 + 23 * titleCursor, 20);
                break;
            case SCREEN_TITLE:
                g.setColor(colorWhite);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(titleImage, 88, 104, 3);
                break;
            case SCREEN_HELP:
                drawHelpPage(g);
                break;
            case SCREEN_LOADING:
                drawLoading(g);
                break;
            case SCREEN_ERROR:
                drawErrorScreen(g);
                break;
        }
        if (transitionFrame > 0) {
            drawFadeLines(g);
        }
    }

    /**
     * Repeats only record the code; the game thread handles it.
     */
    protected void keyRepeated(int keyCode) {
        pendingKey = keyCode;
        keyUp = false;
    }

    /**
     * Runs on the UI thread and only records the code, overwriting any key not yet handled.
     */
    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
        keyUp = false;
    }

    /**
     * Marks the key as up, so dispatchKey clears it after its next handling.
     */
    protected void keyReleased(int keyCode) {
        keyUp = true;
    }

    /**
     * Handles one pending key on the game thread and returns false when there is none, except that
     * the sentinel is passed on while firstStep is set. -6 and -7 go through unchanged, others
     * through getGameAction, and the result goes to the handler of the current screen. Every
     * handled key ends with a 200 ms frame, which also paces held movement keys.
     */
    private boolean dispatchKey(int key) {
        if (key == -1000 && !firstStep) {
            return false;
        }
        redrawNeeded = true;
        int action = 0;

        if (key == -1000 || key == -6 || key == -7) {
            action = key;
        } else {
            try {
                action = getGameAction(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // '3', '1', '9' and '7' act as UP, LEFT, RIGHT and DOWN.
            if (key == KEY_NUM3) {
                action = UP;
            } else if (key == KEY_NUM1) {
                action = LEFT;
            } else if (key == KEY_NUM9) {
                action = RIGHT;
            } else if (key == KEY_NUM7) {
                action = DOWN;
            }
        }
        // Keep repeating only for movement keys on the field
        if (screenState != SCREEN_FIELD || mode != 0 || action != LEFT && action != RIGHT && action != UP && action != DOWN) {
            keyUp = true;
        }
        switch (screenState) {
            case SCREEN_FIELD:
                handleFieldKey(action);
                break;
            case SCREEN_BATTLE:
                handleBattleKey(action);
                break;
            case SCREEN_MAIN_MENU:
                switch (action) {
                    case -6:
                    case FIRE:
                        switch (titleCursor) {
                            case 0:
                                this.titleImage = null;
                                this.menuImage = null;
                                startNewGame();
                                break;
                            case 1:
                                this.titleImage = null;
                                this.menuImage = null;
                                loadGame();
                                break;
                            case 2:
                                this.screenState = SCREEN_HELP;
                                TabMenu.setup(0, menuTitles, null, 44);
                                this.textLines = wrapText(helpTexts[0], 155, font, '\n');
                                break;
                            case 3:
                                bgmPlayer.close();
                                exitRequested = true;
                                break;
                        }
                        break;
                    case UP:
                        if (titleCursor > 0) {
                            titleCursor--;
                        }
                        // Row 1 is skipped when no save exists, moving on in the direction of
                        // travel.
                        if (titleCursor == 1 && !recordStoreExists("xzcSave")) {
                            titleCursor--;
                        }
                        break;
                    case DOWN:
                        if (titleCursor < 3) {
                            titleCursor++;
                        }
                        if (titleCursor == 1 && !recordStoreExists("xzcSave")) {
                            titleCursor++;
                        }
                        break;
                }
                break;
            case SCREEN_TITLE:
                openMainMenu();
                break;
            case SCREEN_HELP: {
                // Scrolling down stops once the last page is reached.
                byte pageSize = (byte) (165 / (fontHeight + 6) - 1);
                switch (action) {
                    case UP:
                        if (itemCursor > 0) {
                            itemCursor--;
                        }
                        break;
                    case -7:
                        this.screenState = SCREEN_MAIN_MENU;
                        this.textLines = null;
                        break;
                    case DOWN:
                        if (itemCursor < textLines.length - pageSize) {
                            itemCursor++;
                        }
                        break;
                    default:
                        // A tab change resets the scroll and wraps that tab's text.
                        if (TabMenu.moveSelection(action)) {
                            itemCursor = 0;
                            this.textLines = wrapText(helpTexts[TabMenu.selectedIndex], 155, font, '\n');
                        }
                        break;
                }
                break;
            }
            case SCREEN_ERROR:
                // Only -7 leaves the error screen.
                if (action == -7) {
                    openMainMenu();
                }
                break;
        }
        renderAndWait(FRAME_DELAY_SHORT);
        if (keyUp) {
            pendingKey = -1000;
        }
        return true;
    }

    /**
     * Loads the menu background and cursor images and selects the first row.
     */
    private void openMainMenu() {
        this.titleImage = loadImage("/m.png");
        this.menuImage = loadImage("/i.png");
        this.screenState = SCREEN_MAIN_MENU;
        titleCursor = 0;
    }

    /**
     * Resets the game state and loads stage 0; a load failure shows the error screen.
     */
    private void startNewGame() {
        resetState();
        try {
            loadStage((byte) 0);
        } catch (IOException e) {
            this.screenState = SCREEN_ERROR;
            repaint();
        }
    }

    /**
     * Runs in two roles. Threads started by loadStage find threadStarted set and only repaint the
     * loading screen every 500 ms. The first thread loads the UI sprites, plays the intro, creates
     * the looping music player and then runs the main loop until exit is requested.
     */
    public void run() {
        try {
            if (threadStarted) {
                // Loading animation thread
                while (screenState == SCREEN_LOADING) {
                    repaint();
                    blinkState = !blinkState;
                    Thread.sleep(500L);
                }
                return;
            }
            threadStarted = true;
            loadManSprites();
            // The intro lasts until a key arrives or 40 ticks pass; after 2 s the second splash
            // image shows, and at 3 s key code 53, Canvas.KEY_NUM5, is injected so the title moves
            // on by itself.
            while (pendingKey == -1000 && introTicks < 40) {
                introTicks = (byte) (introTicks + 1);
                if (introTicks > 19) {
                    this.titleImage = loadImage("/l1.png");
                    repaint();
                }
                Thread.sleep(100L);
                if (introTicks == 30) {
                    pendingKey = 53;
                }
            }
            try {
                // Failures while creating or starting the player are ignored.
                bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/JiangNan.mid"), "audio/midi");
                bgmPlayer.setLoopCount(-1);
                bgmPlayer.prefetch();
                bgmPlayer.realize();
                if (musicOn) {
                    bgmPlayer.start();
                }
            } catch (IOException e) {
            } catch (MediaException e2) {
            }
            while (!exitRequested) {
                if (!dispatchKey(pendingKey)) {
                    // On the idle battle command screen the loop repaints every 300 ms with
                    // redrawNeeded false, so only the status bar blinks; elsewhere it sleeps 100
                    // ms between polls.
                    if (screenState == SCREEN_BATTLE && battleMenuState == 0) {
                        renderAndWait(300);
                        redrawNeeded = false;
                        continue;
                    }
                    Thread.sleep(100L);
                }
            }
            RPGMIDlet.instance.destroyApp(true);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Repaints and waits for the paint through serviceRepaints, then sleeps the rest of delayMs,
     * so each call takes at least that long; a 50 ms paint with a 200 ms delay sleeps 150 ms. Game
     * logic calls it to play animations step by step.
     */
    private void renderAndWait(int delayMs) {
        long startTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < delayMs) {
            try {
                Thread.sleep(delayMs - elapsed);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The unsigned shift clears the sign bit, so the result runs from 0 to range - 1; range must
     * be positive, since 0 throws ArithmeticException.
     */
    private static int randomInt(int range) {
        return (random.nextInt() >>> 1) % range;
    }

    /**
     * Compares the MIDlet's store names; listRecordStores returns null when there are none.
     */
    private static boolean recordStoreExists(String name) {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }
        for (byte i = 0; i < stores.length; i = (byte) (i + 1)) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads an image from the given path.
     *
     * @param path resource path
     * @return image instance, or null on failure
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Wraps text into lines that fit max width, honoring a line-break char.
     *
     * @param text input text
     * @param maxWidth maximum pixel width per line
     * @param font font used for measurement
     * @param breakChar line-break character
     * @return array of wrapped lines
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char breakChar) {
        Vector lines = new Vector();
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            // A break character at the start of a line yields an empty line and is consumed.
            if (text.charAt(pos) == breakChar) {
                lines.addElement("");
                pos++;
                continue;
            }
            boolean foundBreak = false;
            // Grows the line one character at a time; a break character ends it and is consumed,
            // and a character that would exceed maxWidth starts the next line. Example: 12-pixel
            // characters at maxWidth 155 fit 12 per line, since 13 need 156.
            for (int end = 1; pos + end < length; end++) {
                if (text.charAt(pos + end) == breakChar) {
                    lines.addElement(text.substring(pos, pos + end));
                    pos += end + 1;
                    foundBreak = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), pos, end + 1) > maxWidth) {
                    lines.addElement(text.substring(pos, pos + end));
                    pos += end;
                    foundBreak = true;
                    break;
                }
            }
            // The rest fits, so it becomes the last line.
            if (!foundBreak) {
                lines.addElement(text.substring(pos));
                break;
            }
        }
        int lineCount = lines.size();
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * When hidden, the music stops and keyUp is set so a held key stops repeating.
     */
    protected void hideNotify() {
        if (bgmPlayer == null || !musicOn) {
            keyUp = true;
            return;
        }
        try {
            bgmPlayer.stop();
        } catch (Exception e) {
        }
        keyUp = true;
    }

    /**
     * On return, the music restarts from the beginning and a full redraw is requested.
     */
    protected void showNotify() {
        if (bgmPlayer != null && musicOn) {
            try {
                bgmPlayer.setMediaTime(0L);
                bgmPlayer.start();
            } catch (Exception e) {
            }
        }
        redrawNeeded = true;
        repaint();
    }

}
