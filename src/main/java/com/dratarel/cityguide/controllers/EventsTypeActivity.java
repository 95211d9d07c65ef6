package com.dratarel.cityguide.controllers;

public class EventsTypeActivity extends BaseActivity {
}
