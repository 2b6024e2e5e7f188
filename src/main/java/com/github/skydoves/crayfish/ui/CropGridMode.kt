package com.github.skydoves.crayfish.ui

/** When the rule-of-thirds grid shows. */
public enum class CropGridMode { Never, OnTouch, Always }
