/*
 * Runs one level as a 3×3 sliding puzzle cut from the level picture. The constructor loads the
 * picture, starts from the solved arrangement and makes random legal slides until the board is
 * shuffled. handleKey checks a key against pause, the right soft key, an already solved board and
 * the cheat, in that order, and otherwise passes its game action to slide. A slide that leaves
 * every tile in its own cell calls finishLevel, which saves progress. paint draws each tile by
 * clipping to its cell and offsetting the whole picture, and nextScreen stays 0 until a key asks
 * to leave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画面：关卡图片的3×3滑块拼图
 */
public final class TitleScreen
{
    /** 下一个要显示的画面ID */
    public int nextScreen = 0;

    /** 当前关卡 */
    public int level;

    /** 关卡图片 */
    public SpriteSheet picture;

    /** 暂停时显示的文字 */
    public String pauseText;

    /** 九个格子中的图块：图块i属于格子i，图块8为空格 */
    public int[] cells = new int[9];

    /** 空格所在的格子 */
    public int gap = 8;

    /** 是否已完成本关 */
    public boolean solved = false;

    /** 打乱时随机选用的滑动方向 */
    public static final int[] directions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};

    /**
     * 构造画面对象：加载关卡图片并打乱图块
     */
    public TitleScreen()
    {
        // The level is capped at levelCount, so a nextLevel one past the last (as finishLevel
        // leaves after the final level) reopens the last level instead of loading a picture that
        // is out of range.
        level = Math.min(GameMidlet.nextLevel, GameCanvas.levelCount);
        picture = SpriteSheet.loadNumbered(level, 64);
        pauseText = GameMidlet.readText(5);

        for (int i = 0; i < cells.length; i++)
        {
            // The identity arrangement, tile i in cell i with tile 8 in cell 8, is exactly what
            // isSolved accepts and matches the initial gap of 8.
            cells[i] = i;
        }

        // 从完成状态随机滑动，保证可解；仍为完成状态时继续滑动
        int moves = 0;
        // Only slides that actually move count, so edge refusals are retried and the loop ends
        // only after at least 100 real moves and on an unsolved board.
        while (moves < 100 || isSolved())
        {
            if (slide(directions[GameMidlet.randomInt(directions.length)]))
            {
                moves++;
            }
        }
    }


    /**
     * 把空格旁的图块滑入空格；在边缘时不移动并返回false
     */
    public final boolean slide(int gameAction)
    {
        // -1 means no move; any action other than the four directions, such as FIRE, also leaves
        // it at -1, so the method returns false.
        int from = -1;
        switch (gameAction)
        {
            // 下方的图块上移
            case Canvas.UP:
                // Cells are numbered row by row: row is index / 3 and column is index % 3. A gap
                // below 6 is not in the bottom row; for example, gap 4 takes its tile from cell 7.
                if (gap < 6)
                {
                    from = gap + 3;
                }
                break;

            // 上方的图块下移
            case Canvas.DOWN:
                if (gap >= 3)
                {
                    from = gap - 3;
                }
                break;

            // 右侧的图块左移
            case Canvas.LEFT:
                // A gap in column 2 (cells 2, 5 and 8) has no tile to its right, so the move is
                // refused.
                if (gap % 3 < 2)
                {
                    from = gap + 1;
                }
                break;

            // 左侧的图块右移
            case Canvas.RIGHT:
                if (gap % 3 > 0)
                {
                    from = gap - 1;
                }
                break;
        }

        if (from < 0)
        {
            return false;
        }
        // Tile 8 is written where the moved tile was, so the board keeps exactly one 8 and gap
        // keeps pointing at it.
        cells[gap] = cells[from];
        cells[from] = 8;
        gap = from;
        return true;
    }


    /**
     * 每个图块都在自己的格子中
     */
    public final boolean isSolved()
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i] != i)
            {
                return false;
            }
        }
        return true;
    }


    /**
     * 完成本关：解锁下一关并保存进度
     */
    public final void finishLevel()
    {
        solved = true;
        // On the last level this gives levelCount + 1, which the constructor clamps back to
        // levelCount.
        GameMidlet.nextLevel = level + 1;
        GameMidlet.saveProgress();
    }


    /**
     * 处理按键按下事件
     */
    public final void handleKey(int keyCode, int gameAction)
    {
        // 暂停中：按键只解除暂停
        if (GameMidlet.paused)
        {
            // The key that ends the pause is consumed, so it cannot also leave the screen or slide
            // a tile.
            GameMidlet.paused = false;
            return;
        }

        // 右软键：返回主菜单
        if (keyCode == -7)
        {
            nextScreen = 3;
            return;
        }

        // 已完成：进入下一关，最后一关后返回主菜单
        if (solved)
        {
            nextScreen = level < GameCanvas.levelCount ? 5 : 3;
            return;
        }

        // 秘籍：#键直接完成本关
        if (GameScreen.cheatActivated && keyCode == 35)
        {
            finishLevel();
            return;
        }

        // isSolved is checked only after a slide that moved a tile, so a refused key never
        // finishes the level.
        if (slide(gameAction) && isSolved())
        {
            finishLevel();
        }
    }


    /**
     * 处理按键释放事件：本画面无需处理
     */
    public final void handleKeyRelease(int keyCode, int gameAction)
    {
    }


    /**
     * 绘制拼图
     */
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // 图块居中排列
        int tileW = picture.width / 3;
        // Integer division drops up to 2 pixels at the right and bottom when a side is not a
        // multiple of 3, and left and top centre only the 3×3 tile block.
        int tileH = picture.height / 3;
        int left = (GameScreen.screenWidth - tileW * 3) / 2;
        int top = (GameScreen.screenHeight - tileH * 3) / 2;

        if (solved)
        {
            // 完成后显示整张图片
            picture.drawFrame(g, 0, left, top);
        }
        else
        {
            // 裁剪到格子并平移图片，使图块对应的部分显示出来；空格保持黑色
            for (int i = 0; i < cells.length; i++)
            {
                int tile = cells[i];
                if (tile != 8)
                {
                    int x = left + (i % 3) * tileW;
                    int y = top + (i / 3) * tileH;
                    g.setClip(x, y, tileW, tileH);
                    // For example, tile 5 (row 1, column 2) shown in cell 0 draws the picture at
                    // (left − 2·tileW, top − tileH), so only tile 5's region falls inside cell 0's
                    // clip.
                    picture.drawFrame(g, 0, x - (tile % 3) * tileW, y - (tile / 3) * tileH);
                }
            }

            // 恢复全屏裁剪
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        // 暂停文字
        if (GameMidlet.paused)
        {
            // Shifting right by 1 halves the free height, which centres one font line vertically.
            GameMidlet.drawText(g, pauseText, 10000, (GameScreen.screenHeight - GameMidlet.font.height) >> 1);
        }
    }


    public final int getNextScreen()
    {
        return nextScreen;
    }
}
