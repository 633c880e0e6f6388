package com.calvotro.daysmatter.ui.widget;

/**
 * The small single event widget. SingleEventWidget chooses the layout from the widget's size;
 * this class gives the size its own provider and appwidget XML.
 */
public class SingleEventSmallWidget extends SingleEventWidget {
}
