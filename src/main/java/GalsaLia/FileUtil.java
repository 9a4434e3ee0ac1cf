package GalsaLia;

/**
 * The file helper a provider keeps in its connection's session under "fileutil".
 */
public class FileUtil {
}
