// Stand-in for the vendor framework's query API (com.adventnet.ds.query): comparison operators.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int IN = 8;
    int NOT_IN = 9;
}
