// Stand-in for the host game's marker interface, implemented by its activities.
package com.qq.e.base;

public interface IInApp {
}
