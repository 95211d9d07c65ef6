package com.dratarel.cityguide.controllers;

public class RoutActivity extends BaseActivity {
}
