package com.raldanor.scheduler;

public class Trigger {
}
