package io.dcloud.feature.uniapp.ui.component;

/** Stand-in for the uni-app SDK: a component that holds others. */
public abstract class AbsVContainer {
}
