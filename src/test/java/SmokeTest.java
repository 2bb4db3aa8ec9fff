import org.junit.Test;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.io.File;

public class SmokeTest {
    static void shot(Phone p, String name) throws Exception {
        int[] s = p.screen();
        BufferedImage img = new BufferedImage(128, 110, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 128, 110, s, 0, 128);
        BufferedImage big = new BufferedImage(384, 330, BufferedImage.TYPE_INT_RGB);
        big.createGraphics().drawImage(img, 0, 0, 384, 330, null);
        ImageIO.write(big, "png", new File("/tmp/shots/" + name + ".png"));
    }
    @Test public void smoke() throws Exception {
        new File("/tmp/shots").mkdirs();
        Phone p = Phone.start("URL_ECAP_GMG: 1");
        shot(p, "0logo");
        p.press(Phone.FIRE);
        Thread.sleep(300); shot(p, "1loading");
        p.waitFor("cover", () -> p.state() == 13);
        shot(p, "2cover");
        p.press(Phone.FIRE);
        p.waitFor("title", () -> p.state() == 3);
        shot(p, "3title");
        p.press(Phone.DOWN); shot(p, "4help-item");
        p.press(Phone.FIRE); shot(p, "5help");
        p.press(Phone.DOWN); shot(p, "6help2");
        p.press(Phone.SOFT_RIGHT); 
        p.press(Phone.DOWN); p.press(Phone.FIRE); shot(p, "7settings");
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN); p.press(Phone.DOWN); p.press(Phone.FIRE); shot(p, "8about");
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.UP); p.press(Phone.UP);p.press(Phone.UP);p.press(Phone.UP);
        p.press(Phone.FIRE); shot(p, "9select");
        p.press(Phone.FIRE);
        Thread.sleep(300); shot(p, "10loading");
        p.waitFor("name", () -> p.state() == 4);
        shot(p, "11name");
        p.press(Phone.FIRE);
        Thread.sleep(300); shot(p, "12intro");
        p.press(Phone.FIRE);
        Thread.sleep(300); shot(p, "13play");
        p.press(Phone.DOWN); Thread.sleep(300); shot(p, "14moved");
        System.out.println("STATE " + p.state());
    }
}
