package BRBO;

/** Reports an error caught at a named place; the program goes on. */
final class ErrorHandler {
    static void report(Exception e, String where) {
        System.out.println(where + ": " + e);
    }
}
