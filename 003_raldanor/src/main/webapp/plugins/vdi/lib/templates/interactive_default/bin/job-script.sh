#!/bin/sh
# The program the session runs.
xterm
