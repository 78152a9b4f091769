import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite with stats. An actor file is one text line of comma-separated fields:
 * name,sheet,frameWidth,frameHeight,frameCount,speed,boxX,boxY,boxWidth,boxHeight,canWalk,
 * hostile,canFlee,aiLevel,level,exp,money,hp,mp,attack,defense,touchScript
 * The sheet holds frameCount walk frames for each facing code 1 to 4 (+y, -x, -y, +x), a row of
 * them each, then the pose frames. touchScript may be left empty.
 */
public class Actor {

    public static int battleX = 24;
    public static int battleY = 50;
    public static int heroBattleX = 116;

    public int id;
    public int kind;
    public String name;
    public int level;
    public int exp;
    public int money;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int mapX;
    public int mapY;
    public int screenX;
    public int screenY;
    public byte direction = 1;
    public int speed;
    public int width;
    public int height;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public Image[] frames;
    public int frame;
    public int frameCount;
    public boolean canWalk;
    public boolean stepEnabled = true;
    public boolean canFlee;
    public boolean hostile;
    public int aiLevel;
    public String touchScript;
    public String defeatScript;
    public Image overlayImage;
    public int overlayX;
    public int overlayY;
    private int pose = -1;
    private long poseUntil;
    private int flashTicks;

    /**
     * Reads the actor file from the scene's pack, or from the common pack when the scene lacks it,
     * and takes its frames, from whichever pack holds the sheet, through the canvas's image cache.
     */
    public Actor(String path, int id) {
        this.id = id;
        String line = packOf(path).getStringByName(path).trim() + ",";
        name = field(line, 1);
        String sheet = field(line, 2);
        width = number(line, 3);
        height = number(line, 4);
        frameCount = number(line, 5);
        speed = number(line, 6);
        boxX = number(line, 7);
        boxY = number(line, 8);
        boxWidth = number(line, 9);
        boxHeight = number(line, 10);
        canWalk = field(line, 11).equals("true");
        hostile = field(line, 12).equals("true");
        canFlee = field(line, 13).equals("true");
        aiLevel = number(line, 14);
        level = number(line, 15);
        exp = number(line, 16);
        money = number(line, 17);
        hp = maxHp = number(line, 18);
        mp = maxMp = number(line, 19);
        attack = number(line, 20);
        defense = number(line, 21);
        touchScript = field(line, 22);
        if (touchScript.length() == 0) {
            touchScript = null;
        }
        frames = GameCanvas.loadCachedImages(packOf(sheet), sheet, -1, width, height);
    }

    private static ImageArchive packOf(String name) {
        if (GameCanvas.resourcePack.indexOf(name) < 0) {
            return GameCanvas.battleResourcePack;
        }
        return GameCanvas.resourcePack;
    }

    private static String field(String line, int index) {
        String text = GameCanvas.getToken(line, index, ",");
        return text == null ? "" : text.trim();
    }

    private static int number(String line, int index) {
        return GameCanvas.parseIntValue(field(line, index));
    }

    public void setDirection(int facing) {
        direction = (byte) facing;
    }

    /**
     * Faces the opposite facing code, so a step code becomes the facing that canMove tests.
     */
    public void turnTo(int code) {
        direction = (byte) iApp.mainScreen.turnDirection(code);
    }

    public void halt() {
        stepEnabled = false;
    }

    public void resetPosition() {
        mapX = 0;
        mapY = 0;
        screenX = 0;
        screenY = 0;
    }

    public boolean contains(int x, int y) {
        return x >= mapX + boxX && x < mapX + boxX + boxWidth
                && y >= mapY + boxY && y < mapY + boxY + boxHeight;
    }

    // step codes: 1 up, 2 right, 3 down, 4 left
    private int stepX(int code) {
        return code == 2 ? speed : code == 4 ? -speed : 0;
    }

    private int stepY(int code) {
        return code == 3 ? speed : code == 1 ? -speed : 0;
    }

    private void walk() {
        if (poseUntil == 0) {
            pose = -1;
        }
        if (++frame >= frameCount) {
            frame = 0;
        }
    }

    /**
     * The map scrolls under the actor: its map position moves, its screen position stays.
     */
    public void step(int code) {
        mapX += stepX(code);
        mapY += stepY(code);
        walk();
    }

    /**
     * Moves on the map and on the screen alike, as long as the sprite stays inside the rectangle.
     */
    public void moveWithin(int code, int left, int top, int right, int bottom) {
        int x = screenX + stepX(code);
        int y = screenY + stepY(code);
        if (x >= left && y >= top && x + width <= right && y + height <= bottom) {
            screenX = x;
            screenY = y;
            mapX += stepX(code);
            mapY += stepY(code);
        }
        walk();
    }

    /**
     * Holds pose p until the actor walks again.
     */
    public void setPose(int p) {
        pose = p;
        poseUntil = 0;
    }

    public void playPose(int p, int ms) {
        pose = p;
        poseUntil = System.currentTimeMillis() + ms;
    }

    public void flash(int times) {
        flashTicks = times * 2;
    }

    private Image frameFacing(int facing) {
        if (poseUntil != 0 && System.currentTimeMillis() >= poseUntil) {
            pose = -1;
            poseUntil = 0;
        }
        int index = pose >= 0 ? 4 * frameCount + pose : (facing - 1) * frameCount + frame;
        return frames[Math.max(0, Math.min(index, frames.length - 1))];
    }

    // true on every other draw while flashing
    private boolean hidden() {
        return flashTicks > 0 && flashTicks-- % 2 == 0;
    }

    public void drawOnMap(Graphics g, int offsetX, int offsetY) {
        if (hidden()) {
            return;
        }
        GameCanvas.drawSprite(g, frameFacing(direction), mapX + offsetX, mapY + offsetY);
        GameCanvas.drawSprite(g, overlayImage, mapX + offsetX + overlayX, mapY + offsetY + overlayY);
    }

    public void drawBattle(Graphics g) {
        drawBattleOffset(g, 0, 0);
    }

    /**
     * The foe stands on the left facing +x, the player on the right facing -x, showing the
     * canvas's special image while one is set.
     */
    public void drawBattleOffset(Graphics g, int dx, int dy) {
        if (hidden()) {
            return;
        }
        if (kind == 1) {
            Image image = GameCanvas.specialImage != null ? GameCanvas.specialImage : frameFacing(2);
            GameCanvas.drawSprite(g, image, heroBattleX + dx, battleY + dy);
        } else {
            GameCanvas.drawSprite(g, frameFacing(4), battleX + dx, battleY + dy);
        }
    }
}
