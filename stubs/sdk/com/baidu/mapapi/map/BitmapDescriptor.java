// Stand-in for the Baidu map SDK's BitmapDescriptor (the plain map draws no markers).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
