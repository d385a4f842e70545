package com.galdemex.signwithgoogle;

public final class R
{
    private R(){}
}
