/*
 * Holds a static main entry point that ignores its arguments and returns.
 */
package com.gardatix.cresstoreredis;

public class Main
{
    public static void main( String[] args )
    {
    }
}
