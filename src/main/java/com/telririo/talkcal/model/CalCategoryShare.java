package com.telririo.talkcal.model;

//分类的分享
public class CalCategoryShare {
}
