// Stand-in for Flipboard bottomsheet (ViewTransformer): only the type is used here (BottomSheetFragmentInterface.getViewTransformer returns one, the app returns null).
package com.flipboard.bottomsheet;

/**
 * Declares no methods here, unlike the library's interface, which transforms the content view as
 * the sheet moves.
 */
public interface ViewTransformer {
}
