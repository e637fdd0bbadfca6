import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画面管理类：负责所有页面的状态管理和渲染
 */
public final class GameScreen
{
    /** 屏幕ID：控制按键响应、画面绘制和图片加载 */
    public int screenId;

    /** 下一个要显示的画面ID */
    public int nextScreen = 0;

    /** 精灵图对象，用于绘制图片 */
    public SpriteSheet[] sprites = new SpriteSheet[2];

    /** 标题图片 */
    public SpriteSheet titleSprite;

    /** 顶部标志图片 */
    public SpriteSheet logoSprite;

    /** 提示图片 */
    public SpriteSheet overlaySprite;

    /** 箭头图片 */
    public SpriteSheet[] arrowSprites = new SpriteSheet[2];

    /** 可选菜单项使用的字体 */
    public SpriteSheet enabledFont;

    /** 不可选菜单项使用的字体 */
    public SpriteSheet disabledFont;

    /** 当前选中的菜单项 */
    public int selectedIndex = 0;

    /** 帮助画面的页码 */
    public int helpPage = 0;

    /** 标题图片的Y坐标(定点，×32) */
    public int spriteY = 0;

    /** 标题图片的目标Y坐标(定点，×32) */
    public int spriteTargetY = 0;

    /** 开场动画结束时顶部标志图片的Y坐标(定点，×32) */
    public int startY = topUnit;

    /** 顶部标志图片的Y坐标(定点，×32) */
    public int logoY = 0;

    /** 顶部标志图片的目标Y坐标(定点，×32) */
    public int logoTargetY = 0;

    /** 动画帧计数器 */
    public int frameCounter = 0;

    /** 选项数组 */
    private String[] menuLabels;

    /** 各项选择的启用状态：控制菜单选项是否可选 */
    private boolean[] menuEnabled;

    /** 各选项文本的像素宽度 */
    private int[] labelWidths;

    /** 滚动文字列表的当前纵向偏移(定点，×32) */
    public int listScrollY;

    /** 菜单选项列表顶部的Y坐标 */
    public int menuTop;

    /** 菜单列表跟随选中项滚动的偏移量(定点，×32) */
    public int scrollOffset = 0;

    /** 当前菜单项在画面中的顶部坐标 */
    public int selectionTop = 1000;

    /** 当前菜单项在画面中的底部坐标 */
    public int selectionEnd;

    /** 滚动列表的实际X坐标(定点，×32) */
    public int scrollX;

    /** 滚动列表的目标纵向偏移(定点，×32) */
    public int scrollTarget;

    /** 背景图片的资源路径 */
    public static final String imageBasePath = "/k" + (GameCanvas.backdropNumber < 10 ? "0" : "") + GameCanvas.backdropNumber + ".hex";

    /** 菜单选项进场/退场动画的偏移量(定点，×32) */
    public int menuScrollY;

    /** 过渡动画阶段：0=进入 1=退出 2=待机 3=已结束 */
    public int phase;

    /** 滚动列表中的条目数组 */
    public String[] items;

    /** 主菜单选中后显示的文字 */
    public String headerText;

    public String subtitle;

    /** 帮助画面左侧按键提示文字 */
    public String helpLeft;

    /** 帮助画面右侧按键提示文字 */
    public String helpRight;

    /** 滚动列表项的绘制X坐标列表 */
    public int[] labelX;

    /** 滚动列表可滚动的最大距离(定点，×32) */
    public int scrollRange;

    /** 退出动画的移动速度(定点，×32) */
    public int scrollAccel;

    /** 向上键是否被按住 */
    public boolean upHeld;

    /** 向下键是否被按住 */
    public boolean downHeld;

    /** 按键提示的闪烁状态：true=显示 false=隐藏 */
    public boolean blinkOn;

    /**
     * 构造画面对象
     */
    public GameScreen(int screenId)
    {
        scrollAccel = 1 << 5;
        upHeld = false;
        downHeld = false;
        blinkOn = false;
        setScreen(screenId);
    }


    // 常量定义

    /** 屏幕宽度(像素) */
    public static final int screenWidth = 176;

    /** 屏幕高度(像素) */
    public static final int screenHeight = 208;

    /** 选中框的晃动偏移量：使选中框产生动态晃动视觉效果 */
    public static final int[] wobbleOffsets = {1, 2, 2, 1, -1, -2, -2, -1};

    /** 顶部标志图片的默认起始Y坐标(定点，×32) */
    public static final int topUnit = GameCanvas.getResourceByte(0) << 5;

    /** 顶部标志图片在菜单中的Y坐标 */
    public static final int marginTop = GameCanvas.getResourceByte(1);

    /** 菜单选项的高度(像素) */
    public static final int rowHeight = GameCanvas.getResourceByte(2);

    /** 菜单项之间的间距 */
    public static final int rowGap = GameCanvas.getResourceByte(3);

    public static final int footerHeight = GameCanvas.getResourceByte(4);

    /** 选中框的水平内缩量 */
    public static final int fillUnit = GameCanvas.getResourceByte(5);

    /** 选中框的纵向外扩量 */
    public static final int maxUnit = GameCanvas.getResourceByte(6);

    /** 选中框水平内缩量的2倍 */
    public static final int fillUnitDouble = fillUnit + fillUnit;

    /** 选中框纵向外扩量的2倍 */
    public static final int maxUnitDouble = maxUnit + maxUnit;

    /** 菜单进场/退场动画的额外偏移量 */
    public static final int itemOffset = GameCanvas.getResourceByte(7);

    /** 菜单列表区域的内边距 */
    public static final int padding = GameCanvas.getResourceByte(8);

    /** 滚动列表的文字行高 */
    public static final int scrollPad = GameCanvas.getResourceByte(9);

    /** 滚动列表的行间距 */
    public static final int gapSize = GameCanvas.getResourceByte(10);

    /** 滚动列表每行所占的高度 */
    public static final int itemSpan = scrollPad + gapSize;

    /** 每次滚动的距离(定点，×32) */
    public static final int itemSpanScaled = itemSpan << 5;

    /** 滚动列表区域的上下空白边距 */
    public static final int edgeMargin = GameCanvas.getResourceByte(11);

    /** 隐藏到画面外时超出画面边缘的距离 */
    public static final int frameMargin = GameCanvas.getResourceByte(12);

    /** 标题图片距画面底部的距离 */
    public static final int translateUnit = GameCanvas.getResourceByte(13);

    /** 菜单列表与上下图片之间的间距 */
    public static final int marginBottom = GameCanvas.getResourceByte(14);

    /** 开场画面背景色 */
    public static final int packedColor = (GameCanvas.getResourceByte(15) << 16)
            + (GameCanvas.getResourceByte(16) << 8)
            + (GameCanvas.getResourceByte(17));

    /** 开场画面持续时间(毫秒) */
    public static final long splashDelay = GameCanvas.getResourceByte(18) * 100;

    /** 开场动画结束后的等待时间(毫秒) */
    public static final long fadeDelay = GameCanvas.getResourceByte(19) * 100;

    /** 开场动画中顶部标志图片与标题图片的间隔(定点，×32)，为0时使用默认位置 */
    public static final int clipScaled = GameCanvas.getResourceByte(28) << 5;

    // 秘籍码：在主菜单按特定键序列
    public static final int[] cheatSequence = {42, 54, 57, 54, 57, 42};

    // 特殊标记：游戏状态
    /** 是否从开场动画进入菜单 */
    public static boolean transitioning = false;

    /** 主菜单的记忆选项：用于恢复上次选中的菜单项 */
    public static int lastSelected = 0;

    /** 是否激活秘籍 */
    public static boolean cheatActivated = false;

    /** 等待期结束时间(毫秒) */
    public static long deadlineMillis = 0L;

    /** 是否处于等待期 */
    public static boolean waitingTimer = false;


    /** 秘籍输入状态：当前已匹配的序列长度 */
    public int cheatIndex = 0;

    /** 秘籍激活标志：下次绘制时触发白色闪屏效果 */
    public boolean flashPending = false;

    /**
     * 菜单选项总底部Y坐标：菜单实际显示区域的底部
     */
    public final int menuBottom()
    {
        return listTop() + listHeight() - padding;
    }


    /**
     * 画面下方隐藏位置的Y坐标(定点，×32)
     */
    public final int scaledBottom()
    {
        // frameMargin pixels below the bottom edge.
        return (screenHeight + frameMargin) << 5;
    }


    /**
     * 画面上方隐藏位置的Y坐标(定点，×32)
     */
    public final int hiddenLogoY()
    {
        // Places the logo's bottom edge frameMargin pixels above the screen.
        return (0 - logoSprite.height - frameMargin) << 5;
    }


    /**
     * 标题图片停放位置的Y坐标
     */
    public final int footerTop()
    {
        return screenHeight - titleSprite.height - translateUnit;
    }


    /**
     * 菜单列表区域的高度
     */
    public final int listHeight()
    {
        return footerTop() - listTop() - marginBottom;
    }


    /**
     * 菜单列表区域顶部的Y坐标
     */
    public final int listTop()
    {
        // These layout helpers read logoSprite and titleSprite heights, so those sprites must be
        // loaded before calling them.
        return marginTop + logoSprite.height + marginBottom;
    }


    /**
     * 菜单列表内容起始的Y坐标
     */
    public final int contentTop()
    {
        return listTop() + padding;
    }


    /**
     * 切换到指定画面并加载所需资源
     */
    public final void setScreen(int screenId)
    {
        this.screenId = screenId;
        scrollOffset = 0;

        // 加载标志文字资源
        headerText = GameMidlet.readText(9);
        subtitle = GameMidlet.readText(10);

        switch (screenId)
        {
            // 开场标志画面
            case 1:
                titleSprite = SpriteSheet.loadCached("/k50.hex");
                // Falls back to /k14.hex when /k50.hex yields no frames.
                if (titleSprite.frames == null)
                {
                    titleSprite = SpriteSheet.loadCached("/k14.hex");
                }
                break;

            // 开场动画
            case 2:
                transitioning = true;
                logoSprite = SpriteSheet.loadCached("/k16.hex");
                titleSprite = SpriteSheet.loadCached("/k14.hex");
                overlaySprite = SpriteSheet.loadCached("/k12.hex");
                sprites[0] = SpriteSheet.loadCached(imageBasePath, 64);

                // 初始位置与目标位置
                spriteY = (screenHeight << 5);
                spriteTargetY = (footerTop() << 5);
                if (clipScaled != 0)
                {
                    // A nonzero clipScaled places the logo so its bottom edge sits clipScaled
                    // above the title's resting top.
                    startY = spriteTargetY - clipScaled - (logoSprite.height << 5);
                }
                logoY = (screenHeight << 5);
                logoTargetY = startY;
                break;

            // 主菜单
            case 3:
                phase = 0;
                if (sprites[0] == null)
                {
                    sprites[0] = SpriteSheet.loadCached(imageBasePath, 64 + 16);
                }
                if (sprites[1] == null)
                {
                    sprites[1] = loadBackdrop();
                }

                selectedIndex = lastSelected;

                int firstIndex = 0;
                int lastIndex = 4;
                menuLabels = new String[lastIndex - firstIndex + 1];
                labelWidths = new int[lastIndex - firstIndex + 1];
                menuEnabled = new boolean[lastIndex - firstIndex + 1];

                // 加载字体和图片
                enabledFont = GameMidlet.font;
                disabledFont = SpriteSheet.loadCached("/k13.hex", 512);
                logoSprite = SpriteSheet.loadCached("/k16.hex");
                titleSprite = SpriteSheet.loadCached("/k14.hex");

                // 菜单文字
                for (int i = 0; i <= lastIndex - firstIndex; i++)
                {
                    menuLabels[i] = GameMidlet.readText(i + firstIndex);
                    // drawText with a null Graphics is used here only for its returned width.
                    labelWidths[i] = GameMidlet.drawText(null, menuLabels[i], 0, 0);
                    menuEnabled[i] = true;
                }

                // Items 0 and 2 are unselectable until highestLevel reaches 2. Item 2 leads to
                // help, whose page range 1..highestLevel−1 would otherwise be empty.
                if ((screenId == 3) && GameMidlet.highestLevel < 2)
                {
                    menuEnabled[2] = false;
                    menuEnabled[0] = false;
                }

                // 菜单在列表区域内居中
                int menuHeight = (menuLabels.length * (rowHeight + rowGap)) - rowGap + (padding << 1);
                // listHeight reads the logoSprite and titleSprite heights, so both must be loaded
                // above first.
                if (menuHeight < listHeight())
                {
                    menuTop = contentTop() + ((listHeight() - menuHeight) / 2);
                }
                else
                {
                    menuTop = contentTop();
                }

                // 初始位置与目标位置
                menuScrollY = ((screenHeight - menuTop) + itemOffset) << 5;
                logoTargetY = (marginTop << 5);
                spriteTargetY = (footerTop() << 5);

                if (transitioning)
                {
                    // Coming from the intro, the logo continues from startY and the title stays at
                    // its resting place; otherwise both slide in from off-screen.
                    logoY = startY;
                    spriteY = (footerTop() << 5);
                }
                else
                {
                    logoY = hiddenLogoY();
                    spriteY = scaledBottom();
                    // Moving by a truncated fifth stops up to 4 units (under one pixel) short when
                    // approaching from above. Raising the target by 32 makes the logo settle on
                    // pixel marginTop rather than marginTop − 1.
                    logoTargetY += 32;
                }

                // Cleared so later returns to the menu use the slide-in.
                transitioning = false;
                break;

            // 帮助画面
            case 6:
                GameCanvas.setFrameDelay(200);
                helpPage = 1;
                sprites[0] = SpriteSheet.loadNumbered(1, 64);
                sprites[1] = null;

                // 按键提示文字
                helpLeft = GameMidlet.readText(12);
                helpRight = GameMidlet.readText(13);
                break;

            // 滚动文字画面
            case 7:
                phase = 0;
                arrowSprites[0] = SpriteSheet.loadCached("/k15.hex");
                arrowSprites[1] = SpriteSheet.loadCached("/k15.hex", 1024);
                sprites[1] = loadBackdrop();

                // 按屏幕宽度拆分文字
                if (screenId == 7)
                {
                    items = GameMidlet.splitLines(GameMidlet.readText(19), screenWidth);
                }

                // 每行文字居中
                labelX = new int[items.length];
                for (int i = 0; i < items.length; i++)
                {
                    int width = GameMidlet.drawText(null, items[i], 0, 0);
                    labelX[i] = (screenWidth - width) / 2;
                }

                // 可滚动范围：文字不足一屏时纵向居中
                scrollRange = items.length * itemSpan - gapSize - (screenHeight - edgeMargin - edgeMargin);
                scrollRange <<= 5;
                scrollX = (screenWidth << 5);

                // Text shorter than the area gives a negative range. Half of it, negated, becomes
                // a downward offset that centers the text, and the range is clamped to 0 so
                // scrolling and arrows stay off. Example: 5 lines, itemSpan 14, gapSize 2,
                // edgeMargin 10 give 68 − 188 = −120 px, so listScrollY = 60 px (1920 units).
                if (scrollRange < 0)
                {
                    listScrollY = 0 - (scrollRange >> 1);
                    scrollRange = 0;
                }
                else
                {
                    listScrollY = 0;
                }
                break;

            // 重置进度确认画面
            case 9:
                GameCanvas.setFrameDelay(200);

                sprites[1] = loadBackdrop();

                // 按键提示文字
                menuLabels = new String[2];
                menuLabels[0] = GameMidlet.readText(15);
                menuLabels[1] = GameMidlet.readText(16);

                // 说明文字
                items = GameMidlet.splitLines(GameMidlet.readText(17), screenWidth);
                labelX = new int[items.length];
                for (int i = 0; i < items.length; i++)
                {
                    int width = GameMidlet.drawText(null, items[i], 0, 0);
                    labelX[i] = (screenWidth - width) >> 1;
                }
                break;
        }
    }



    /**
     * 处理按键按下事件：根据当前屏幕分发到对应的按键处理逻辑
     */
    public final void handleKey(int keyCode, int gameAction)
    {
        switch (screenId)
        {
            // 开场动画
            case 2:
                if (gameAction == Canvas.FIRE)
                {
                    nextScreen = 3;
                }
                break;

            // 菜单
            case 3:
            case 4:
                // 检测秘籍码：在主菜单输入特定按键序列
                if (!cheatActivated)
                {
                    // A mismatch resets the count without retesting the key against the first
                    // entry. Matching stops once cheatActivated is set, so cheatIndex never
                    // indexes past the array end.
                    if (cheatSequence[cheatIndex] == keyCode)
                    {
                        cheatIndex++;
                        if (cheatIndex == cheatSequence.length)
                        {
                            cheatActivated = true;
                            flashPending = true;
                        }
                    }
                    else
                    {
                        cheatIndex = 0;
                    }
                }

                switch (gameAction)
                {
                    // 上方向键：切换上一个菜单项
                    case Canvas.UP:
                        // Selection changes only during entry and idle, so phase 3 acts on the
                        // item that was confirmed.
                        if (phase == 2 || phase == 0)
                        {
                            selectedIndex = Math.max(selectedIndex - 1, 0);
                        }
                        break;

                    // 下方向键：切换下一个菜单项
                    case Canvas.DOWN:
                        if (phase == 2 || phase == 0)
                        {
                            selectedIndex = Math.min(selectedIndex + 1, menuLabels.length - 1);
                        }
                        break;

                    // 确认键：选择当前菜单项
                    case Canvas.FIRE:
                        // Disabled items ignore FIRE. Confirming starts the exit and sends the
                        // logo and title off-screen.
                        if (menuEnabled[selectedIndex])
                        {
                            phase = 1;
                            // Gives the exit growth at 751 a nonzero start, since a 0 left by the
                            // entry animation would stay 0.
                            if (menuScrollY == 0)
                            {
                                menuScrollY = 32;
                            }
                            logoTargetY = hiddenLogoY();
                            spriteTargetY = scaledBottom();
                        }
                        break;
                }
                break;

            // 帮助画面
            case 6:
                // 左软键或确认键：返回主菜单
                if (isLeftSoftKey(keyCode, gameAction))
                {
                    nextScreen = 3;
                    break;
                }

                boolean pageChanged = false;
                if (gameAction == Canvas.LEFT)
                {
                    pageChanged = true;
                    helpPage--;
                    // Pages cycle through 1..highestLevel−1; with highestLevel 4, LEFT from 1
                    // wraps to 3 and RIGHT from 3 wraps to 1.
                    if (helpPage < 1)
                    {
                        helpPage = GameMidlet.highestLevel - 1;
                    }
                }

                if (isRightSoftKey(keyCode, gameAction))
                {
                    pageChanged = true;
                    helpPage++;
                    if (helpPage >= GameMidlet.highestLevel)
                    {
                        helpPage = 1;
                    }
                }

                if (pageChanged)
                {
                    // The new page goes into sprites[1]; paint moves it into sprites[0] on the
                    // next frame.
                    sprites[1] = SpriteSheet.loadNumbered(helpPage, 64);
                }
                break;

            // 滚动文字画面
            case 7:
                switch (gameAction)
                {
                    case Canvas.UP:
                        upHeld = true;
                        break;

                    case Canvas.FIRE:
                        if (phase == 2)
                        {
                            phase = 1; // 退出
                        }
                        break;

                    case Canvas.DOWN:
                        downHeld = true;
                        break;
                }
                break;

            // 重置进度确认画面
            case 9:
                // 左软键或确认键：重置进度
                if (isLeftSoftKey(keyCode, gameAction))
                {
                    resetProgress();
                    nextScreen = 5;
                }

                // 右软键：返回主菜单
                if (isRightSoftKey(keyCode, gameAction))
                {
                    nextScreen = 3;
                }
                break;
        }
    }



    /**
     * 判断是否按下左软键或确认键
     */
    public final boolean isLeftSoftKey(int keyCode, int gameAction)
    {
        // Excluding -7 keeps a key that reports both -7 and FIRE from counting as left as well as
        // right. On screen 9 it would otherwise reset progress as well as return to the menu.
        return (keyCode == -6 || gameAction == Canvas.FIRE) && (keyCode != -7);
    }


    /**
     * 判断是否按下右软键或右方向键
     */
    public final boolean isRightSoftKey(int keyCode, int gameAction)
    {
        return keyCode == -7 || gameAction == Canvas.RIGHT;
    }


    /**
     * 处理按键释放事件：停止滚动文字
     */
    public final void handleKeyRelease(int keyCode, int gameAction)
    {
        switch (screenId)
        {
            // 滚动文字画面
            case 7:
                switch (gameAction)
                {
                    case Canvas.UP:
                        upHeld = false;
                        break;

                    case Canvas.DOWN:
                        downHeld = false;
                        break;
                }
                break;
        }
    }



    /**
     * 加载背景精灵图
     */
    public final SpriteSheet loadBackdrop()
    {
        return SpriteSheet.loadCached(imageBasePath, 64 + 256);
    }


    /**
     * 绘制当前画面
     */
    public final void paint(Graphics g)
    {
        switch (screenId)
        {
            // 开场标志画面
            case 1:
                g.setColor(packedColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                titleSprite.drawFrame(g, 0, (screenWidth - titleSprite.width) / 2, (screenHeight - titleSprite.height) / 2);
                // The splash is drawn once. The deadline set here holds back the intro drawing
                // (1002) until splashDelay has passed.
                nextScreen = 2;
                waitingTimer = true;
                deadlineMillis = System.currentTimeMillis() + splashDelay;
                return;

            // 开场动画：图片在下方与菜单共用的代码中绘制
            case 2:
                break;

            // 主菜单
            case 3:
                // 等待期间不绘制
                if (waitingTimer && System.currentTimeMillis() < deadlineMillis)
                {
                    // Returning early leaves the previous frame on screen during the wait.
                    return;
                }
                waitingTimer = false;

                sprites[1].drawFrame(g, 0, 0, 0);

                switch (phase)
                {
                    // 进场动画
                    case 0:
                        if (((menuScrollY >> 5) > 0))
                        {
                            // Entry removes a quarter of the remaining offset each frame, e.g.
                            // 3200 → 2400 → 1800 → 1350, and ends once it is under one pixel (32
                            // units).
                            menuScrollY -= menuScrollY / 4;
                        }
                        else
                        {
                            phase = 2;
                        }
                        break;

                    // 退场动画
                    case 1:
                        // Exit ends once menuScrollY, in pixels, reaches the distance from the
                        // list's current top to itemOffset below the screen, matching the start
                        // value set at 409.
                        if ((menuScrollY >> 5) < (screenHeight - menuTop - (scrollOffset >> 5) + itemOffset))
                        {
                            // Exit grows menuScrollY by a quarter each frame, e.g. 32 → 40 → 50 →
                            // 62. A value of 0 would never grow, and phase 3 would never be
                            // reached.
                            menuScrollY += menuScrollY / 4;
                        }
                        else
                        {
                            phase = 3;
                        }
                        break;

                    // 待机：让选中项保持在可见区域内
                    case 2:
                        if (selectionTop < contentTop())
                        {
                            // Closes a fifth of the gap per frame, in ×32 units, until the
                            // selected row is back inside the content area.
                            scrollOffset += ((contentTop() - selectionTop) << 5) / 5;
                        }
                        if (selectionEnd > menuBottom())
                        {
                            scrollOffset -= ((selectionEnd - menuBottom()) << 5) / 5;
                        }
                        break;

                    // 动画结束：根据选中项切换画面
                    case 3:
                        if (screenId == 3)
                        {
                            lastSelected = selectedIndex;

                            switch (selectedIndex)
                            {
                                case 0:
                                    nextScreen = 5;
                                    break;
                                case 1:
                                    nextScreen = 9;
                                    if (GameMidlet.highestLevel < 2)
                                    {
                                        nextScreen = 5;
                                    }
                                    break;
                                case 2:
                                    nextScreen = 6;
                                    break;
                                case 3:
                                    nextScreen = 7;
                                    break;
                                case 4:
                                    GameMidlet.exitApp();
                                    break;
                            }

                            // 绘制提示文字
                            int midY = screenHeight - GameMidlet.font.height;
                            GameMidlet.drawText(g, headerText, 10000, ((midY >> 1) - (rowHeight >> 1)));
                        }
                        break;
                }

                // 绘制选中框和菜单文字
                int labelY = menuScrollY + (menuTop << 5) + scrollOffset;
                g.setClip(0, listTop(), screenWidth, listHeight());
                int offsetX = wobbleOffsets[frameCounter % wobbleOffsets.length];
                int offsetY = wobbleOffsets[(frameCounter
                                + (wobbleOffsets.length / 4)) % wobbleOffsets.length];
                int highlightTop = selectionTop - maxUnit - offsetY;

                // selectionTop starts at 1000, so no highlight is drawn before a row has recorded
                // its position.
                if (highlightTop < screenHeight)
                {
                    // clipRect intersects with the list clip, so sprites[0], drawn at full size,
                    // shows only inside the wobbling box. The box is inset by fillUnit on each
                    // side and extended by maxUnit above and below the row.
                    g.clipRect(fillUnit - offsetX, highlightTop,
                            screenWidth - fillUnitDouble + (offsetX) * 2,
                            (rowHeight + maxUnitDouble) + offsetY * 2);

                    sprites[0].drawFrame(g, 0, 0, 0);
                    // Restores the list clip that clipRect narrowed, so the labels are clipped
                    // only to the list area.
                    g.setClip(0, listTop(), screenWidth, listHeight());
                }

                for (int i = 0; i < menuLabels.length; i++)
                {
                    String text = menuLabels[i];
                    int drawY = labelY >> 5;

                    if (selectedIndex == i)
                    {
                        // The selection bounds are recorded while drawing, so the highlight and
                        // the phase-2 keep-visible scroll use the previous frame's positions.
                        selectionTop = drawY;

                        selectionEnd = drawY + rowHeight;
                    }

                    // Sets the shared GameMidlet.font; it stays at the last row's font after the
                    // loop.
                    GameMidlet.font = menuEnabled[i] ? enabledFont : disabledFont;
                    GameMidlet.drawText(g, text, (screenWidth - labelWidths[i]) / 2, drawY);

                    // Each row adds another menuScrollY on top of the row step, so row i sits
                    // (i+1)×menuScrollY below its resting place. Lower rows travel farther, and
                    // the menu fans in and out. All sums stay in ×32 units until the >>5 at 828.
                    labelY += (menuScrollY + ((rowHeight + rowGap) << 5));
                }

                // 恢复全屏裁剪
                g.setClip(0, 0, screenWidth, screenHeight);
                break;

            // 帮助画面
            case 6:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // 图片纵向居中
                int imageY = (screenHeight - sprites[0].height) / 2;

                if (sprites[1] != null)
                {
                    sprites[0] = sprites[1];
                    sprites[1] = null;
                }
                sprites[0].drawFrame(g, 0, (screenWidth - sprites[0].width) / 2, imageY);

                // 闪烁显示按键提示
                if ((frameCounter & 1) == 1)
                {
                    GameMidlet.drawText(g, helpLeft, 1, screenHeight - rowHeight - 1);
                    // The right hint shows only when there is more than one help page.
                    if (GameMidlet.highestLevel > 2)
                    {
                        int rightTextX = screenWidth - GameMidlet.drawText(null, helpRight, 0, 0) - 1;
                        GameMidlet.drawText(g, helpRight, rightTextX, screenHeight - rowHeight - 1);
                    }
                }
                return;

            // 滚动文字画面
            case 7:
                sprites[1].drawFrame(g, 0, 0, 0);

                switch (phase)
                {
                    // 进场动画
                    case 0:
                        if ((scrollX >> 5) > 0)
                        {
                            // Entry slides the text in from the right, removing a fifth of the
                            // offset per frame until under one pixel.
                            scrollX -= scrollX / 5;
                        }
                        else
                        {
                            phase = 2;
                        }
                        break;

                    // 退场动画：结束后返回主菜单
                    case 1:
                        if (scrollX < (screenWidth << 5))
                        {
                            // Exit speed starts at 32 units (1 px) and grows by 33 per frame,
                            // moving 32, 65, 98 … units.
                            scrollX += scrollAccel;
                            scrollAccel += 33;
                        }
                        else
                        {
                            nextScreen = 3;
                        }
                        break;

                    // 待机：向目标位置平滑滚动
                    case 2:
                        // When the text fits, scrollRange is 0 and listScrollY holds the centering
                        // offset from setScreen; skipping the easing keeps that offset.
                        if (scrollRange > 0)
                        {
                            if (listScrollY < scrollTarget)
                            {
                                // Adding 3 rounds the quarter step up, so every step moves at
                                // least one unit and listScrollY lands exactly on scrollTarget; a
                                // gap of 2 gives (2+3)/4 = 1.
                                listScrollY += (scrollTarget - listScrollY + 3) / 4;
                            }
                            if (listScrollY > scrollTarget)
                            {
                                listScrollY -= (listScrollY - scrollTarget + 3) / 4;
                            }
                        }
                        break;
                }

                // 裁剪到文字区域
                g.setClip(0, edgeMargin, screenWidth, screenHeight - (edgeMargin * 2));
                int visibleIndex = 0;
                int lineY = (listScrollY >> 5);
                int totalHeight = screenHeight - edgeMargin - edgeMargin;
                int scrollOffsetX = (scrollX >> 5);

                // 绘制可见的文字行

                g.translate(0, edgeMargin);
                while (lineY < totalHeight && visibleIndex < items.length)
                {
                    // Lines wholly above the text area are skipped, and the loop ends at the first
                    // line below it. The translate makes lineY relative to the area top and is
                    // undone at 941.
                    if (lineY + scrollPad >= 0)
                    {
                        GameMidlet.drawText(g, items[visibleIndex],
                                labelX[visibleIndex] + scrollOffsetX, lineY);
                    }
                    lineY += itemSpan;
                    visibleIndex++;
                }
                g.translate(0, -edgeMargin);

                // 恢复全屏裁剪
                g.setClip(0, 0, screenWidth, screenHeight);

                // 处理滚动并闪烁绘制箭头
                if (phase == 2 && scrollRange > 0)
                {
                    // key : UP -> top arrow / DOWN -> bottom arrow
                    if (upHeld)
                    {
                        // scrollTarget stays within [−scrollRange, 0] and moves one line per frame
                        // while a key is held; more negative values move the text up. It is
                        // updated after drawing, so the change shows from the next frame.
                        scrollTarget = Math.min(scrollTarget + (itemSpanScaled), 0);
                    }
                    if (downHeld)
                    {
                        scrollTarget = Math.max(scrollTarget - (itemSpanScaled), -scrollRange);
                    }

                    // Arrows are drawn on frames 4–7 of every 8, which makes them blink.
                    if ((frameCounter & 7) > 3)
                    {
                        // An arithmetic shift keeps any negative value negative, so the top arrow
                        // shows once the target is even one unit below 0.
                        if ((scrollTarget >> 5) < 0)
                        {
                            arrowSprites[0].drawFrame(g, 0, (screenWidth - arrowSprites[0].width) / 2, 3);
                        }
                        if (scrollTarget > -scrollRange)
                        {
                            arrowSprites[1].drawFrame(g, 0, (screenWidth - arrowSprites[0].width) / 2, screenHeight - 3 - arrowSprites[0].height);
                        }
                    }
                }
                return;

            // 重置进度确认画面
            case 9:
                sprites[1].drawFrame(g, 0, 0, 0);

                // 绘制纵向居中的说明文字
                int startY = (screenHeight - itemSpan * items.length) >> 1;
                for (int i = 0; i < items.length; i++)
                {
                    GameMidlet.drawText(g, items[i], labelX[i], startY);
                    startY += itemSpan;
                }

                // 闪烁显示按键提示
                if (blinkOn)
                {
                    GameMidlet.drawText(g, menuLabels[0], 1, screenHeight - rowHeight - 1);
                    int rightX = screenWidth - GameMidlet.drawText(null, menuLabels[1], 0, 0) - 1;
                    GameMidlet.drawText(g, menuLabels[1], rightX, screenHeight - rowHeight - 1);
                }
                // Toggles on every paint, so the hints show on alternate frames.
                blinkOn = !blinkOn;
                return;

            default:
                return;
        }

        // 开场动画和主菜单共用：绘制顶部标志图片和标题图片
        if (screenId == 2)
        {
            if (waitingTimer && System.currentTimeMillis() < deadlineMillis)
            {
                return;
            }
            waitingTimer = false;

            sprites[0].drawFrame(g, 0, 0, 0);

            if (overlaySprite.frames != null)
            {
                overlaySprite.drawFrame(g, 0, 0, 0);
            }
        }

        // 图片移动动画：逐渐移向目标位置
        logoY += (logoTargetY - logoY) / 5;
        spriteY += (spriteTargetY - spriteY) / 5;

        logoSprite.drawFrame(g, 0, (screenWidth - logoSprite.width) / 2, logoY >> 5);
        titleSprite.drawFrame(g, 0, (screenWidth - titleSprite.width) / 2, spriteY >> 5);

        // 开场动画完成：进入主菜单
        if ((screenId == 2) && (logoY >> 5) == (logoTargetY >> 5)
                && (spriteY >> 5) == (spriteTargetY >> 5))
        {
            // The menu paint draws nothing until fadeDelay has passed after this point.
            nextScreen = 3;
            waitingTimer = true;
            deadlineMillis = System.currentTimeMillis() + fadeDelay;
        }

        // 秘籍闪白效果
        if (flashPending)
        {
            // Cleared after one frame. Drawn last, so it covers the whole screen for that frame.
            flashPending = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }


    /**
     * 将要玩的关卡重置为第1关并保存进度
     */
    public final void resetProgress()
    {
        // The level is set before saving so the saved progress holds it.
        GameMidlet.nextLevel = 1;
        GameMidlet.saveProgress();
    }


    public final int getNextScreen()
    {
        return nextScreen;
    }
}
