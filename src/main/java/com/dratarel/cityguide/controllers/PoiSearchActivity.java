package com.dratarel.cityguide.controllers;

public class PoiSearchActivity extends BaseSearchActivity {
}
