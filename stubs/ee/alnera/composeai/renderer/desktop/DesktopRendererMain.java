/*
 * Stand-in for the desktop renderer, which is another program and not rebuilt here. Like the real
 * one it is started by composePreviewRender in its own JVM: it reads the manifest, loads each
 * preview's class and method from the classpath it was started with (a wrong classpath fails it)
 * and writes <id>.png at the preview's size. It draws no Compose content: each image is a plain
 * frame in a colour taken from the preview's id.
 */
package ee.alnera.composeai.renderer.desktop;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class DesktopRendererMain {
    private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))");

    public static void main(String[] args) throws Exception {
        String manifest = Files.readString(Path.of(System.getProperty("composeai.render.manifest")));
        File outputDir = new File(System.getProperty("composeai.render.outputDir"));
        outputDir.mkdirs();
        Matcher entry = ENTRY.matcher(manifest);
        int rendered = 0;
        while (entry.find()) {
            Map<String, String> preview = new HashMap<>();
            Matcher field = FIELD.matcher(entry.group());
            while (field.find()) {
                preview.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
            }
            String methodName = preview.get("methodName");
            Method method = Arrays.stream(Class.forName(preview.get("className")).getDeclaredMethods())
                .filter(m -> m.getName().equals(methodName))
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(preview.get("className") + "." + methodName));
            int width = size(preview.get("widthDp")), height = size(preview.get("heightDp"));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(new Color(preview.get("id").hashCode() & 0xFFFFFF));
            graphics.fillRect(4, 4, width - 8, height - 8);
            graphics.dispose();
            ImageIO.write(image, "png", new File(outputDir, preview.get("id") + ".png"));
            System.out.println("Rendered " + method.getDeclaringClass().getName() + "." + method.getName());
            rendered++;
        }
        System.out.println("Rendered " + rendered + " preview(s) into " + outputDir);
    }

    /** The annotation's size in dp, one pixel each; unset sizes fall back to 320. */
    private static int size(String dp) {
        return dp == null || Integer.parseInt(dp) <= 0 ? 320 : Integer.parseInt(dp);
    }
}
