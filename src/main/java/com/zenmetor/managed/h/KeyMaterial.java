package com.zenmetor.managed.h;

public interface KeyMaterial {
}
