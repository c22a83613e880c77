package com.dalmelia.learn.loginmodule.bean;

/** The verification-code request's answer (phone or e-mail): the same fields as the password change's. */
public class Emailverify extends ChangePasswordBean {
}
