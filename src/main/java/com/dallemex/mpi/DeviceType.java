/*
 * Names the two device kinds; received packets also accept a second address for MPI.
 */
package com.dallemex.mpi;

public enum DeviceType {
    MPI,
    ITP
}
