/*
 * Holds the game's shared static data: Chinese display strings for login errors, tips, menus, team
 * actions, elements, grades, stats, dungeons and effects; three 100-entry numeric tables read by
 * index; an id-pair table whose keys run 540 through 588 in order; and two id lists behind linear
 * membership checks. Every string array except attributeNames, and both id lists, are public and
 * non-final, so any code can swap them out. The final arrays still let their elements be changed.
 */
package unnamed;

public class GameConstants {

    
    
    /** Screen width and height (baseLevel), set by Tools.initData from MainCanvas.screenWidth/Height. */
    public static int activeCount = 0;

    /** The layout's fixed base size (800x480 or 480x320), set by Tools.initData. */
    public static int width;
    public static int height;
    
    /**
     * Starts at 0 and is read by the levelLimit initializer further down, which runs after this
     * one because static fields initialize in textual order.
     */
    public static int baseLevel = 0;
    public static final String[] attributeNames = { "攻击", "防御", "闪避", "速度" };
	/**
	 * Five rows of four values each, as many as attributeNames has names. Every row sums to 13,
	 * for example 5+3+3+2 and 4+2+4+3.
	 */
	public static final int[][] attributeMatrix = { { 5, 3, 3, 2 }, { 4, 2, 4,
			3 }, { 3, 5, 2, 3 }, { 3, 2, 3, 5 }, { 5, 3, 2, 3 } };
	
	/**
	 * Sixteen messages, indexes 0 through 15, picked by position, so inserting or reordering
	 * entries shifts the meaning of every later index.
	 */
	public static String[] loginMessages = { "请填写用户名。", "请填写密码。", "用户名不存在或者密码不对", "版本已升级，请至wap.game.example下载最新版本", "用户已在线，请稍后再试",
			"角色已存在", "无法连接服务器，请稍后再试", "网络错误","名称不符要求哦（需为数字、字母或汉字）", "角色名已被占用，请使用其它名字～", "请输入名称", "请输入真实姓名", "请输入身份证号" ,"用户名填写错误，请填写4-16个数字或英文字母。","密码填写错误，请填写4-16个数字或英文字母。","两次输入密码不一致"
    };
    public static String[] tipMessages = { 
    	"饰品需要找越亭郡西饰品工匠制作",
    	"饰品属性筛选请找越亭郡西饰品工匠", 
    	"33级以上玩家可以找越亭贾士道接取骑宠任务",
    	"每周可在越亭郡领奖天官处领取7次免费双倍",
    	"想做活动就去越亭皇宫找活动大使",
    	"每周二开始40级以上擂台赛，奖励丰厚等你来拿！",
    	"每周一三五10级以上玩家可在越亭参加答题活动，海量经验奖励",
    	"每天都有450次自动打怪机会，不要错过哦"
    };
    public static String[] menuCategoryNames = { "人物", "物品", "骑宠", "任务", "队伍", "寻路", "交友", "帮派", "店铺", "地图", "信箱", "聊天", "求助", "系统", "技能", "充值" };
    public static String[] currencyNames = { "存款", "价格", "金钱" };
    public static String[] downloadNotices = { "您下载的是全资源版,正在检查是否有资源更新, 第一次检查会有点慢请耐心等待...", "您下载的是资源简化版, 正在同步资源..." };
    public static String[] menuItemNames = { "创建队伍", "邀请组队", "参加队伍", "队员信息", "离开队伍", "帮派信息", "加入帮派", "帮众列表", "帮派管理", "邀请入帮", "脱离帮派", "发送信件", "查看信件", "快捷设置",
            "离开游戏", "任务列表", "任务查询", "脱离卡死", "游戏设置", "游戏设置", "系统公告", "帮派列表", "投诉", "好友关系", "师徒关系", "夫妻关系", "暂离队伍", "归队", "客服电话", "账号设置", "自动设置",
            "查黑名单", "人物属性", "荣誉勋章", "GM信箱", "游戏说明", "活动列表", "平台中心", "游戏论坛", "显示设置", "人物技能", };
    public static String[] teamActionNames = { "退出队伍", "踢出队伍", "升为队长", "信息查询", "加为好友", "发送信件", "加黑名单", "暂离队伍", "归队", "创建队伍", "邀请加入", "附近队伍", "队员信息", "加入队伍", };
    public static String[] elementNames = { "金", "木", "水", "火", "土" };
    public static String[] gradeNames = { "平庸", "普通", "优良", "稀有", "顶级" };
    public static String[] basicStatNames = { "体质", "力量", "敏捷", "灵力", "耐力" };
    public static String[] dungeonNames = { "南天门", "鬼王寨", "水晶宫", "火焰山", "黑风洞" };
    public static String[] effectNames = { "力量强化", "耐力强化", "体质强化", "敏捷强化", "灵性强化", "全属性强化", "提升伤害", "提升防御", "提升法力", "提升气血", "提升速度", "提升金相", "提升木相", "提升水相", "提升火相",
            "提升土相", "提升全相", "提升命中", "提升闪避", "连击", "连击次数", "狂暴", "回击", "反伤", "攻击法术消耗", "辅助法术消耗", "负面法术消耗", "所有法术消耗", "法术闪避", "金法抵挡", "木法抵挡", "水法抵挡",
            "火法抵挡", "土法抵挡", "全法术抵挡", "遗忘无效", "中毒无效", "石化无效", "昏睡无效", "混乱无效", "全负面无效", "全技能等级", "忽视相性抵挡", "忽视负面无效", "狂暴强化", "狂暴撕裂", "连击强化", "回击强化",
            "反伤增幅", "法术爆击", "法爆强化", "法反增幅", "法术反射", "反伤抵抗", "法反抵抗", };
    /**
     * Evaluated once at class load, when baseLevel is still 0, so this is fixed at 0 - 50 = -50.
     * Later assignments to baseLevel do not change it.
     */
    public static final int levelLimit = baseLevel - 50;

    /**
     * With levelLimit at -50, this is (-50 - 68 - 38) / 4 = -156 / 4 = -39, and it is fixed from
     * class load on.
     */
    public static final int derivedCap = (levelLimit - 68 - 38) / 4;

    /**
     * Thirty-four ids: 6, 17, 21, then every id from 25 through 55.
     */
    public static int[] primaryIds = { 6, 17, 21, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55 };
    /**
     * Twenty-one ids. It shares 6, 17, 29, 42, 43, 44, 46, 47, 50 and 51 with primaryIds, so those
     * ids pass both checks.
     */
    public static int[] secondaryIds = { 6, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 29, 42, 43, 44, 46, 47, 50, 51 };
    /**
     * One hundred non-decreasing entries, indexes 0 through 99, with adjacent repeats such as
     * 110000 at indexes 19 and 20.
     */
    public static final int[] experienceTable = { 4000, 6100, 10000, 14000, 19000, 23000, 28000, 33000, 38000, 43000, 48000, 54000, 60000, 66000, 72000, 78000, 85000, 92000, 99000, 110000, 110000, 120000,
            130000, 140000, 150000, 160000, 170000, 180000, 190000, 200000, 210000, 230000, 240000, 250000, 270000, 280000, 300000, 310000, 330000, 350000, 360000, 380000, 400000, 420000, 440000, 460000, 480000,
            510000, 530000, 560000, 580000, 610000, 640000, 660000, 690000, 720000, 750000, 790000, 820000, 860000, 890000, 930000, 970000, 1000000, 1000000, 1100000, 1100000, 1200000, 1200000, 1300000,
            1300000, 1400000, 1400000, 1500000, 1500000, 1600000, 1700000, 1700000, 1800000, 1800000, 1900000, 2000000, 2100000, 2100000, 2200000, 2300000, 2400000, 2400000, 2500000, 2600000, 2700000,
            2800000, 2900000, 3000000, 3100000, 3200000, 3300000, 3400000, 3500000, 3600000, };
    /**
     * One hundred entries, mostly a tenth of experienceTable at the same index: 4000 gives 400 and
     * 110000 gives 11000, but index 1 holds 600 against 6100.
     */
    public static final int[] goldRewardTable = { 400, 600, 1000, 1400, 1900, 2300, 2800, 3300, 3800, 4300, 4800, 5400, 6000, 6600, 7200, 7800, 8500, 9200, 9900, 11000, 11000, 12000, 13000, 14000, 15000, 16000,
            17000, 18000, 19000, 20000, 21000, 23000, 24000, 25000, 27000, 28000, 30000, 31000, 33000, 35000, 36000, 38000, 40000, 42000, 44000, 46000, 48000, 51000, 53000, 56000, 58000, 61000, 64000, 66000,
            69000, 72000, 75000, 79000, 82000, 86000, 89000, 93000, 97000, 100000, 100000, 110000, 110000, 120000, 120000, 130000, 130000, 140000, 140000, 150000, 150000, 160000, 170000, 170000, 180000,
            180000, 190000, 200000, 210000, 210000, 220000, 230000, 240000, 240000, 250000, 260000, 270000, 280000, 290000, 300000, 310000, 320000, 330000, 340000, 350000, 360000, };
    /**
     * One hundred non-decreasing entries, with runs such as 1100000 three times in a row.
     */
    public static final int[] priceTable = { 3000, 5500, 9200, 13000, 17000, 21000, 25000, 30000, 34000, 39000, 44000, 49000, 54000, 59000, 65000, 70000, 77000, 83000, 89000, 96000, 100000, 110000, 120000,
            130000, 130000, 140000, 150000, 160000, 170000, 180000, 190000, 200000, 220000, 230000, 240000, 250000, 270000, 280000, 300000, 310000, 330000, 340000, 360000, 380000, 400000, 420000, 440000, 460000,
            480000, 500000, 520000, 550000, 570000, 600000, 620000, 650000, 680000, 710000, 740000, 770000, 800000, 840000, 870000, 910000, 940000, 980000, 1000000, 1100000, 1100000, 1100000, 1200000, 1200000,
            1300000, 1300000, 1400000, 1400000, 1500000, 1500000, 1600000, 1700000, 1700000, 1800000, 1800000, 1900000, 2000000, 2100000, 2100000, 2200000, 2300000, 2400000, 2400000, 2500000, 2600000, 2700000,
            2800000, 2900000, 3000000, 3100000, 3200000, 3300000, };

    // Pairs of ids: each even index maps to the id that follows it
    public static final int[] idMappingTable = { 540, 160, 541, 161, 542, 162, 543, 163, 544, 164, 545, 165, 546, 166, 547, 167, 548, 168, 549, 169, 550, 170, 551, 171, 552, 172, 553, 173, 554, 174, 555, 175,
            556, 176, 557, 177, 558, 178, 559, 179, 560, 180, 561, 181, 562, 182, 563, 183, 564, 184, 565, 185, 566, 51, 567, 55, 568, 59, 569, 63, 570, 67, 571, 151, 572, 152, 573, 153, 574, 154, 575, 158,
            576, 101, 577, 105, 578, 109, 579, 113, 580, 117, 581, 155, 582, 156, 583, 157, 584, 3, 585, 7, 586, 11, 587, 15, 588, 19, };

    /**
     * Scans primaryIds from the start and stops at the first equal entry. For example, 6 matches
     * at index 0, while 21 is found here but not by isInSecondaryIds. An id that is absent, or an
     * empty array, gives false.
     */
    public static boolean isInPrimaryIds(int id) {
        boolean b = false;
        // Reads the field on each pass, so this checks whatever array is assigned to primaryIds
        // when it runs.
        for (int i = 0; i < GameConstants.primaryIds.length; i++) {
            if (GameConstants.primaryIds[i] == id) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Uses the same first-match scan as isInPrimaryIds, over secondaryIds. For example, 12 is
     * found at index 1, while 25 gives false because only primaryIds holds it.
     */
    public static boolean isInSecondaryIds(int id) {
        boolean b = false;
        for (int i = 0; i < GameConstants.secondaryIds.length; i++) {
            if (GameConstants.secondaryIds[i] == id) {
                b = true;
                break;
            }
        }
        return b;
    }
}
