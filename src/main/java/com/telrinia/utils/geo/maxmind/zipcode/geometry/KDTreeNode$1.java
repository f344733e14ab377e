package com.telrinia.utils.geo.maxmind.zipcode.geometry;

class KDTreeNode$1 {}
