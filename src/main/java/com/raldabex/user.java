package com.raldabex;

// the user code class: empty in this installation
public class user extends userBase
{
}
