package com.ic.gfa;

import androidx.appcompat.app.AppCompatActivity;

/** A screen the code here only opens; its own code is not part of these sources. */
public class Menu4Activity extends AppCompatActivity {
}
