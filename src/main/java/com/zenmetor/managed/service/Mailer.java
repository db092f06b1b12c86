/*
 * Class with no fields or methods.
 */
package com.zenmetor.managed.service;

public class Mailer {
}
