package com.norromex.show;

/** The screen the floating window opens over WeChat and QQ. */
public class HomeViewFloat extends HomeView {
}
