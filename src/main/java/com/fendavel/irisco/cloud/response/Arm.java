package com.fendavel.irisco.cloud.response;

/**
 * Reply to an arm request for the whole system: the same envelope and panel status as a partial
 * arm.
 */
public class Arm extends PartArm {
}
