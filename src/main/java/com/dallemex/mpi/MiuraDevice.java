/*
 * Holds a device's type in a protected field that subclasses can read.
 */
package com.dallemex.mpi;

public class MiuraDevice{
    protected DeviceType deviceType;

    public MiuraDevice(DeviceType deviceType) {
        this.deviceType = deviceType;
    }
}
