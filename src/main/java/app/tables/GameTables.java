/*
 * Holds fixed lookup tables as public static arrays with no methods, so each read is a plain index
 * and an index past an array's end throws ArrayIndexOutOfBoundsException. Arrays read by a shared
 * index are tied together only by position.
 */
package app.tables;

public final class GameTables {

    /**
     * The two damage rows differ in length, five against six, so an index valid for effectDamage
     * can be out of range here.
     */
    public static final byte[] comboDamage = new byte[]{5, 5, 5, 5, 10};
    public static final byte[] effectDamage = new byte[]{5, 8, 8, 5, 10, 12};

    /**
     * Each animation row, jumpSpeeds, moveSpeeds, idleAnims and walkAnims has seven entries, the same
     * count as mapNames, so they must grow or shrink together.
     */
    public static final byte[] jumpAnims = new byte[]{14, 4, 6, 2, 14, 0, 0};
    public static final byte[] fallAnims = new byte[]{16, 8, 6, 2, 14, 0, 0};
    public static final byte[] formMenuAnims = new byte[]{20, 0, 2, 2, 0, 0, 0};
    public static final byte[] hurtAnims = new byte[]{22, 10, 16, 6, 16, 4, 8};
    public static final byte[] deathAnims = new byte[]{28, 14, 20, 10, 20, 8, 12};

    public static final int[] jumpSpeeds = new int[]{-18, -10, -18, 0, -18, -6, -18};
    public static final int[] moveSpeeds = new int[]{6, 12, 6, 3, 6, 6, 6};

    public static final byte[] idleAnims = {0, 0, 0, 0, 0, 0, 0};
    public static final byte[] walkAnims = {2, 2, 2, 2, 2, 0, 2};

    /**
     * Each row alternates zero with a signed value that shrinks, 2, 2, 1, 1 in the first row and
     * 3, 3, 2, 2, 1, 1 in the second, so stepping through a row swings back and forth and settles.
     */
    public static final int[][] shakeOffsets = new int[][]{
            new int[]{0, -2, 0, 2, 0, -1, 0, 1},
            new int[]{0, -3, 0, 3, 0, -2, 0, 2, 0, -1, 0, 1}
    };
    /**
     * Read offsetsX and offsetsY with one index to get six points; the point at index i + 3 keeps
     * the x of index i and negates its y, as (0, -30) at 1 and (0, 30) at 4.
     */
    public static final int[] offsetsX = new int[]{-26, 0, 26, -26, 0, 26};
    public static final int[] offsetsY = new int[]{-15, -30, -15, 15, 30, 15};

    /**
     * Not final, unlike the other tables, so other code can assign a different array to it.
     */
    public static int[] stageIndexes = {4, 8, 11, 9};
    /**
     * Final fixes only the reference, so any write to an element changes what every reader sees.
     */
    public static final int[] zeroBuffer = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Lines with a name and full-width colon come first, then lines without one, then five empty
     * strings; entries are reached only by position, so inserting one shifts every later index.
     */
    public static final String[] dialogLines = new String[]{
            "悟空：前面的，识相就让路！",
            "地狱牛王：孙悟空，你终于来",
            "地狱牛王：听说你打败了地龙，",
            "地狱牛王：上！",
            "悟空：还嘴硬么？",
            "地狱牛王：算你狠，跟我来！",
            "悟空：妖怪休走！",
            "石魔巨人：你是孙悟空么？",
            "悟空：没错！你是谁？快现身！",
            "石魔巨人：暗黑大圣唤醒了我",
            "悟空：来吧！",
            "石魔巨人：不！我的力量正在",
            "悟空：哼，不堪一击的家伙。",
            "妖猿：我就知道他们挡不住你。",
            "悟空：看来你是暗黑大圣的人？",
            "妖猿：没错！结果了你暗黑大",
            "悟空：力量大可不一定有用！",
            "悟空：一味的追求力量，只会",
            "悟空：你是暗黑大圣么？",
            "邪尊：佛祖说：眼见未必为真，",
            "悟空：我只想找到暗黑大圣！",
            "邪尊：诸法本空，无我无法。",
            "悟空：你这佛祖不怎么样啊。",
            "邪尊：你尚在色中未识真我。",
            "悟空：妖怪休走！",
            "悟空：小孩，你哭什么？",
            "闪灵：呜呜，好可怜啊，有一",
            "悟空：啊？在哪里？我去救他！",
            "闪灵：不必，那只小猴就是你！",
            "悟空：呀~~~呔！你敢耍我！",
            "闪灵：笨猴子，来抓我啊！",
            "悟空：杂毛，还不让路！",
            "悟空：终于找到你了。",
            "暗黑大圣：五百年不见，你",
            "悟空：妖怪！为什么害我！",
            "暗黑大圣：光明与黑暗相互吞",
            "暗黑大圣：不可能，我用五百",
            "悟空：我修行已深，找到真我，",
            "暗黑大圣：骄傲的家伙，到屋",
            "暗黑大圣：本是同根生，相煎",
            "悟空：我是专程来消灭你的！",
            "悟空：妖怪，现在还有什么话？",
            "暗黑大圣：我是你心中的黑暗，",
            "悟空：希望你还有那个机会！",
            "悟空：乌云终将散去，黑暗永",
            "了，我们兄弟等你很久了。",
            "我迫不及待想见识一下。",
            "的力量，我该为他做点什么了！",
            "圣就会给我更强大的力量！吼！",
            "让你更快的走向灭亡。白痴。",
            "你看到的，未必就是你想找的。",
            "我亦佛祖，佛法无边！",
            "须见暗黑本尊，方悟本座之言。",
            "只小猴要死了。", "还好么？",
            "噬，而我们黑暗想要更胜一筹！",
            "暗黑在我眼中不过是清晨薄雾！",
            "顶来，领教一下真正的黑暗！",
            "何太急。你何必要如此对我？",
            "我会回到你心里，伺机再出来！",
            "远也不可能胜过光明！",
            "年时间营造的黑暗，怎么会输！",
            "流逝！！",
            "恭喜你得到变身能力！",
            "按'#'后再按相应的数字键变身",
            "", "", "", "", ""
    };

    public static final String[] mapNames = new String[]{
            "蓝焰山", "恶魔深渊", "深渊密道", "蓝焰山道", "黑暗城", "黑暗堂", "黑暗之颠"
    };

    /**
     * Five labels, each with a space between its two characters.
     */
    public static final String[] menuLabels = new String[]{
            "继 续", "开 始", "帮 助", "关 于", "退 出"
    };
}
