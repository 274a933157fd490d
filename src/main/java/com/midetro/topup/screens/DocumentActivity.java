package com.midetro.topup.screens;

/**
 * A plain screen that shows its manifest label.
 */
public class DocumentActivity extends LabelActivity {
}
