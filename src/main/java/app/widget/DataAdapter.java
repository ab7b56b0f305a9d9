/*
 * Fixes the holder type to ViewHolder parameterised by Selectable data.
 */
package app.widget;

import app.cloud.file.Selectable;

public abstract class DataAdapter<Data extends Selectable> extends HolderAdapter<ViewHolder<Data>>
{
}
