package com.dratarel.cityguide.controllers;

public class RoutsListActivity extends BaseActivity {
}
