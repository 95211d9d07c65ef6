package com.dratarel.cityguide.controllers;

public class ARActivity extends BaseActivity {
}
