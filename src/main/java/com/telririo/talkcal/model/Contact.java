package com.telririo.talkcal.model;

import java.io.Serializable;

//手机通讯录中的联系人
public class Contact implements Serializable {
}
