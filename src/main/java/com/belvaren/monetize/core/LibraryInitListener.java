/*
 * Callbacks for the start, completion and release of library initialisation.
 */
package com.belvaren.monetize.core;

public interface LibraryInitListener {
    public void onLibraryInitStarted();
    public void onLibraryInitialised();
    public void onLibraryReleased();
}
