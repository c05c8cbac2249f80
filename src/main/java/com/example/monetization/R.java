package com.example.monetization;

public final class R {

}
