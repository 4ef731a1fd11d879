/*
 * A form model type that adds nothing to BWFormModel.
 */
package com.evvania.android.form;

public class BWFormEditModel extends BWFormModel {
}
