package com.solvito.tiku.json;

// A recording's row in the app's database.
public class LiveVod {
    public String status;
    public String localPath;
}
