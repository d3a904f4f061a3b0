package com.norromex.show.dal;

import com.avos.avoscloud.AVObject;

/** A row of the LeanCloud table Log_state. */
public class Log_state extends AVObject {
}
