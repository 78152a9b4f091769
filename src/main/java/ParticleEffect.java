import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particles of the effect items: fire that rises (update) and hits that fall (advance). A spent
 * particle starts again at a random place on the screen.
 */
public class ParticleEffect {

    private int[] x;
    private int[] y;
    private int[] speed;
    private int[] age;
    private int originX;
    private int originY;

    public ParticleEffect(int count) {
        x = new int[count];
        y = new int[count];
        speed = new int[count];
        age = new int[count];
        for (int i = 0; i < count; i++) {
            respawn(i);
        }
    }

    private static int random(int bound) {
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }

    private void respawn(int i) {
        x[i] = random(GameCanvas.screenWidth);
        y[i] = random(GameCanvas.screenHeight);
        speed[i] = 2 + random(5);
        age[i] = random(8);
    }

    private void move(int sign) {
        for (int i = 0; i < x.length; i++) {
            y[i] += sign * speed[i];
            if (++age[i] > 15 || y[i] < -20 || y[i] > GameCanvas.screenHeight) {
                respawn(i);
            }
        }
    }

    public void update() {
        move(-1);
    }

    public void advance() {
        move(1);
    }

    public void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    /**
     * Draws the fire frames, one per particle, chosen by its age. mode is the canvas's effectMode,
     * which paints particles in mode 2 only.
     */
    public void paint(Graphics g, int mode) {
        Image[] fire = GameCanvas.fireImages;
        for (int i = 0; fire != null && i < x.length; i++) {
            GameCanvas.drawSprite(g, fire[age[i] % fire.length], originX + x[i], originY + y[i]);
        }
    }

    public void paintImage(Graphics g, Image image) {
        for (int i = 0; i < x.length; i++) {
            GameCanvas.drawSprite(g, image, originX + x[i], originY + y[i]);
        }
    }
}
