/*
 * Opens files, folders and web URLs, and makes file icons, through platform classes looked up by
 * reflection when the class loads. The static block resolves an openURL method and an
 * image-creating method once. openFile, openFolder, openUrlString and openUrl check their input,
 * turn it into a URI string and pass it to openUri, which invokes the resolved method or throws
 * IOException when none was found. createSystemIcon returns null instead of throwing when no image
 * method was found or the call fails.
 */
package com.zalrelix.dependent;

final class FileOpener {

    /**
     * Compared against boolean results, so that FALSE_FLAG == x reads as "x is false".
     */
    private static final boolean FALSE_FLAG = false;

    private static final String HTTP = "http";

    private static final String HTTPS = "https";

    private static final String FILE_SCHEME = "file";

    /**
     * Null when com.apple.eio.FileManager or its openURL(String) method is missing; openUri then
     * refuses every request.
     */
    private static java.lang.reflect.Method openUrlMethod = null;

    private static java.lang.reflect.Method createImageMethod = null;

    /**
     * Creator object returned by CImage.getCreator and used as the receiver for createImageMethod;
     * it is reset to null when no image method is found.
     */
    private static Object imageCreator = null;

    private static final javax.swing.filechooser.FileSystemView fileSystemView;

    static {
        initNativeHandlers();
        fileSystemView = javax.swing.filechooser.FileSystemView.getFileSystemView();
    }

    private static final void initNativeHandlers() {
        Class fileManagerClass = null;
        Throwable fileManagerError = null;
        try {
            // Loading by name lets this class load where the platform class is absent; the absence
            // is recorded, not thrown.
            fileManagerClass = Class.forName("com.apple.eio.FileManager");
        } catch (ClassNotFoundException ex) {
            fileManagerError = ex;
        }
        if (null != fileManagerClass) {
            Class[] cs = {String.class};
            try {
                openUrlMethod = fileManagerClass.getMethod("openURL", cs);
            } catch (NoSuchMethodException ex) {
                fileManagerError = ex;
            }
        }
        // fileManagerError holds the ClassNotFoundException when the class was missing, or the
        // NoSuchMethodException when only openURL was missing.
        if (null == openUrlMethod) {
            System.err.println("Cannot init correctly File Manager: "
                    + fileManagerError.toString());
        }
        Throwable imageError = null;
        Class imageClass = null;
        try {
            imageClass = Class.forName("apple.awt.CImage");
        } catch (Throwable ex) {
            imageError = ex;
        }
        // Tries three routes in order: createImageOfFile on the creator object, then createImage,
        // then createImageOfFile looked up on CImage itself. Each later route runs only if the
        // earlier ones left createImageMethod null.
        if (null != imageClass) {

            try {
                Class creatorClass = Class.forName("apple.awt.CImage$Creator");
                final Class finalImageClass = imageClass;
                java.security.PrivilegedAction creatorMethodCaller =
                        (new java.security.PrivilegedAction() {

                            public Object run() {
                                try {
                                    java.lang.reflect.Method declaredMethod =
                                            finalImageClass.getDeclaredMethod("getCreator");
                                    // setAccessible lets the call go through even if getCreator is
                                    // not public; invoking with a null receiver works only for a
                                    // static method, and any failure yields null.
                                    declaredMethod.setAccessible(true);
                                    return declaredMethod.invoke(null);
                                } catch (Throwable ex) {
                                    return null;
                                }
                            }
                        });
                // A null result from the privileged lookup skips the creator route and moves on to
                // the CImage fallbacks.
                imageCreator = java.security.AccessController.doPrivileged(creatorMethodCaller);

                if (null != imageCreator) {
                    createImageMethod = creatorClass.getMethod("createImageOfFile", String.class, int.class, int.class);
                }
            } catch (Throwable ex) {
                imageError = ex;
            }

            if (null == createImageMethod) {
                try {
                    createImageMethod = imageClass.getMethod("createImage", String.class, int.class, int.class);
                } catch (Throwable ex) {
                    imageError = ex;
                }
            }

            if (null == createImageMethod) {
                try {
                    createImageMethod = imageClass.getMethod("createImageOfFile", String.class, int.class, int.class);
                } catch (Throwable ex) {
                    imageError = ex;
                }
            }
        }
        if (null == createImageMethod) {
            System.err.println("Cannot use system icons. Latest error:  " + imageError);
            imageCreator = null;
        }
    }

    /**
     * Shared end point of the open methods: invokes openURL with a null receiver, as for a static
     * method, passing the URI string. Any failure, including one thrown inside openURL, has its
     * stack trace printed and is rethrown as an IOException.
     */
    private static void openUri(final String uri) throws java.io.IOException {
        if (null == openUrlMethod) {
            throw new java.io.IOException("Current OS does not support File system management!");
        }
        try {
            System.out.println("Try to open: '" + uri + '\'');
            final Object[] args = {uri};
            openUrlMethod.invoke(null, args);
            System.out.println("Open url '" + uri + "' returns without exception");
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new java.io.IOException("Cannot open: " + uri);
        }
    }

    private static final String toFileUrl(final java.io.File file) {
        String url = file.toURI().toString();
        String prefix = FILE_SCHEME + ':';
        int prefixLength = prefix.length();
        // The true argument makes the scheme match ignore case, so FILE: is accepted too.
        if (url.regionMatches(true, 0, prefix, 0, prefixLength)) {
            if( false == url.regionMatches(true, prefixLength, "//", 0, 2)) {
                url = "file://" + url.substring(prefixLength);
            }
        } else {
            url = "file://" + url;
        }
        return url;
    }

    public static void openFile(final java.io.File file) throws java.io.IOException {
        // FileNotFoundException is an IOException, so callers catching IOException also see the
        // missing-path case.
        if (FALSE_FLAG == file.exists()) {
            throw new java.io.FileNotFoundException("Path does not exists: " + file);
        }
        openUri(toFileUrl(file));
    }

    public static void openFolder(final java.io.File file) throws java.io.IOException {
        if (FALSE_FLAG == fileSystemView.isTraversable(file).booleanValue()) {
            throw new java.io.IOException("Path does not exist or is not traversable: " + file);
        }
        openFile(file);
    }

    public static void openUrlString(String url) throws java.io.IOException {
        if (null == url) {
            throw new NullPointerException("url");
        }
        if (-1 == url.indexOf(':')) {
            System.err.println("No protocol in url: '" + url + "'. Use default 'http'");
            url = HTTP + "://" + url;
        }
        openUrl(new java.net.URL(url));
    }

    public static void openUrl(final java.net.URL url) throws java.io.IOException {
        // Only http and https, in any letter case, get through. Other schemes, including file, are
        // rejected with MalformedURLException, which is itself an IOException.
        if ((FALSE_FLAG == url.getProtocol().equalsIgnoreCase(HTTP))
                && (FALSE_FLAG == url.getProtocol().equalsIgnoreCase(HTTPS))) {
            throw new java.net.MalformedURLException("Invalid protocol: '" + url + '\'');
        }
        openUri(url.toExternalForm());
    }

    static final java.awt.Image createSystemIcon(String path,
            final int width,
            final int height) {
        java.awt.Image image = null;
        // Returns null for a null or empty path, a non-positive size, a missing image method or
        // any failure, so callers must handle null.
        if ((null == path) || (0 == path.length())) {
            return null;
        }
        if ((0 >= width) || (0 >= height)) {
            return null;
        }
        if (null != createImageMethod) {
            try {
                // Makes the path absolute against the working directory before it is handed to the
                // platform call.
                path = (new java.io.File(path)).getAbsolutePath();

                final Object[] args = {path, Integer.valueOf(width), Integer.valueOf(height)};
                image = (java.awt.Image) createImageMethod.invoke(imageCreator, args);
            } catch (Throwable ex) {
                image = null;
            }
        }
        return image;
    }
}
