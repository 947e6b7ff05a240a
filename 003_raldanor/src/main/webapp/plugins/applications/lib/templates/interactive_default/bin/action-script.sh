#!/bin/sh
# The action of the service: starts the session with the job script.
sh "$(dirname "$0")/job-script.sh"
