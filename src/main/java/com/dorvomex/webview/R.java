package com.dorvomex.webview;

/**
 * Placeholder R class to satisfy the compiler when R classes are normally generated
 * from resources.
 */
public final class R {
    private R() {
    }
}
