package com.raldanor.scheduler;

public class TriggerDetails {
}
