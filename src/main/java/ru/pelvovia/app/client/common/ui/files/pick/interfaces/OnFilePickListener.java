/*
 * Callback through which a picker hands back the file it produced.
 */
package ru.pelvovia.app.client.common.ui.files.pick.interfaces;

import java.io.File;

public interface OnFilePickListener {

    void onPick(File file);
}
