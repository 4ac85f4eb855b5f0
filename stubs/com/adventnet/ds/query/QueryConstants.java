// Stand-in: the comparators of the persistence library that this project uses.
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int NOT_IN = 9;
}
