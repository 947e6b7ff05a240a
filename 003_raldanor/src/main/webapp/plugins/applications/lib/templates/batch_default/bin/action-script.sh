#!/bin/sh
# The action of the service: runs the job script in the spooler.
sh "$(dirname "$0")/job-script.sh"
