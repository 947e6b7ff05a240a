#!/bin/sh
echo "Job ${jobName} running in $(pwd)"
