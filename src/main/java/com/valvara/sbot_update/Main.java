package com.valvara.sbot_update;

public class Main {

    public static void main(String[] args) {
        SystemUpdate.run();
    }
}
