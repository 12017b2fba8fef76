package app.formatter;

/**
 * <p>Supplies a class loader</p>
 */
public interface ClassLoaderProvider {
    ClassLoader provideClassLoader();
}
