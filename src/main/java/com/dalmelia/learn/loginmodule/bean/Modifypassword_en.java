package com.dalmelia.learn.loginmodule.bean;

/** The e-mail password reset's answer: the same fields as the phone reset's. */
public class Modifypassword_en extends Modifypassword {
}
