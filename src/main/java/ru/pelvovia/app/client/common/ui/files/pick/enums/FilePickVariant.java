package ru.pelvovia.app.client.common.ui.files.pick.enums;

/**
 * Что предлагает выбрать PickFileSheet
 */
public enum FilePickVariant {
    /** Camera and gallery only. */
    PICK_IMAGE,
    /** Camera, gallery and any file. */
    PICK_FILE
}
